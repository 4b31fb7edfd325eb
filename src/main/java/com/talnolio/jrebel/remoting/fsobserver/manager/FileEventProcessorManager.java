/*
 * Maps each project, by its name, to one FileEventProcessor, and creates, replaces and disposes
 * processors under the manager's lock. createProcessor starts a processor's watch setup right
 * after storing it. confChangedForProject disposes and recreates a processor, and syncChanges
 * makes sure a processor exists before asking it to sync.
 */
package com.talnolio.jrebel.remoting.fsobserver.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * Keeps one running FileEventProcessor per project, keyed by project name.
 */
public abstract class FileEventProcessorManager<T> {

  private static final Log log = Log.getInstance(FileEventProcessorManager.class);

  private final Map<String, FileEventProcessor> processors = new HashMap<String, FileEventProcessor>();

  protected abstract FileEventProcessor createFileEventProcessor(T project);

  protected abstract String getName(T project);

  public synchronized boolean isMonitored(T project) {
    // Projects are matched by name, so two projects with the same name share one entry.
    return processors.containsKey(getName(project));
  }

  /**
   * Restarts a monitored project's processor so the new configuration is read.
   */
  public synchronized void confChangedForProject(T project) {
    if (isMonitored(project)) {
      dispose(project);
      createProcessor(project);
    }
  }

  public synchronized void createProcessor(T project) {
    if (isMonitored(project)) {
      log.debug("Already have processor for project {}", getName(project));
      return;
    }
    FileEventProcessor processor = createFileEventProcessor(project);
    // Stored before scheduleWatchInit, so a repeated call already sees the project as monitored.
    processors.put(getName(project), processor);
    processor.scheduleWatchInit();
  }

  public synchronized void dispose(T project) {
    FileEventProcessor processor = processors.remove(getName(project));
    if (processor != null) {
      processor.dispose();
    }
  }

  /**
   * Syncs each project now; a project without a processor gets one first.
   */
  public void syncChanges(IdeRemoting remoting, List<T> projects) {
    for (T project : projects) {
      FileEventProcessor processor;
      // Creation and lookup share one lock so no dispose can run between them; fireListener is
      // called outside the lock.
      synchronized (this) {
        createProcessor(project);
        processor = processors.get(getName(project));
      }
      processor.fireListener();
    }
  }
}
