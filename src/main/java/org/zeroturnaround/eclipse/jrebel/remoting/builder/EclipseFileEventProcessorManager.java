/*
 * Supplies the Eclipse-specific hooks of a generic file-event processor manager, building an
 * EclipseFileEventProcessor for each IProject and naming it by the project name.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessorManager;

import org.eclipse.core.resources.IProject;

public class EclipseFileEventProcessorManager extends FileEventProcessorManager<IProject> {

  private static final EclipseFileEventProcessorManager instance = new EclipseFileEventProcessorManager();
  public static EclipseFileEventProcessorManager getInstance() { return instance; }
  
  /**
   * The private constructor leaves the static instance as the only one.
   */
  private EclipseFileEventProcessorManager() {}

  @Override
  protected EclipseFileEventProcessor createFileEventProcessor(IProject project) {
    return new EclipseFileEventProcessor(project);
  }

  /**
   * The project's own name serves as the processor's name.
   */
  @Override
  protected String getName(IProject project) {
    return project.getName();
  }

}
