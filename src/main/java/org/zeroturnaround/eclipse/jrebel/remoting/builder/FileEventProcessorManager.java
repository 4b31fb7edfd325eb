/*
 * Keeps one FileEventProcessor per Eclipse project in a process-wide singleton, and creates,
 * rebuilds, disposes or triggers it on request. Every map access holds the manager's monitor, so
 * calls from different threads see a consistent map.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps track of running {@link FileEventProcessor}-s.
 * 
 */
public class FileEventProcessorManager {

  private static final Log log = Log.getInstance(FileEventProcessorManager.class);

  private static final FileEventProcessorManager instance = new FileEventProcessorManager();

  /**
   * Holds only processors that have been created and not yet disposed; a project present here
   * counts as monitored.
   */
  private final Map<IProject, FileEventProcessor> projectToProcessorMap = new HashMap<IProject, FileEventProcessor>();

  private FileEventProcessorManager() {
  }

  public static FileEventProcessorManager getInstance() {
    return instance;
  }

  public synchronized boolean isMonitored(IProject project) {
    return projectToProcessorMap.containsKey(project);
  }

  /**
   * Rebuilds the processor only for projects that are already monitored, so a configuration change
   * never starts monitoring by itself.
   */
  public synchronized void confChangedForProject(IProject project) {
    if (isMonitored(project)) {
      dispose(project);
      createProcessor(project);
    }
  }

  public synchronized void createProcessor(IProject project) {
    if (isMonitored(project)) {
      log.debug("Already have processor for project {}", project.getName());
      return;
    }

    FileEventProcessor processor = new FileEventProcessor(project);
    projectToProcessorMap.put(project, processor);
    processor.scheduleWatchInit();
  }

  /**
   * The entry is removed before disposing, so isMonitored reports false while dispose runs; an
   * unknown project is a no-op.
   */
  public synchronized void dispose(IProject project) {
    FileEventProcessor processor = projectToProcessorMap.remove(project);
    if (processor != null) {
      processor.dispose();
    }
  }

  /**
   * The lookup holds the lock but fireListener runs outside it, so a slow listener does not block
   * other manager calls.
   */
  public void syncChanges(IProject project) {
    FileEventProcessor processor;
    synchronized (this) {
      processor = projectToProcessorMap.get(project);
    }
    if (processor != null) {
      processor.fireListener();
    }
  }

}
