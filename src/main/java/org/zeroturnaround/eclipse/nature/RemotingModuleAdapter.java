package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;

/**
 * 
 * This class provides access to remoting JRebel module.
 * 
 *
 */
public abstract class RemotingModuleAdapter {
  
  /**
   * Null until setInstance is called, so getInstance returns null before then.
   */
  private static RemotingModuleAdapter instance;
  
  /**
   * Each call replaces the previous instance for all callers.
   */
  public static void setInstance(RemotingModuleAdapter instance) {
    RemotingModuleAdapter.instance = instance;
  }
  
  public static RemotingModuleAdapter getInstance() {
    return RemotingModuleAdapter.instance;
  }

  /**
   * This method is called to show remoting console in the workbench.
   */
  public abstract void handleRemotingConsoleOpen();

  /**
   * This method is called to disable remoting on the given project.
   */
  public abstract void handleDisableRemotingOnProject(IProject project);
  
  
}
