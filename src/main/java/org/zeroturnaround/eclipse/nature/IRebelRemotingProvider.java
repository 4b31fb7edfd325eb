package org.zeroturnaround.eclipse.nature;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IObjectActionDelegate;

/**
 * Contract for remoting providers registered under EXTENSION_ID.
 */
public interface IRebelRemotingProvider {

  String EXTENSION_ID = "org.zeroturnaround.eclipse.remotingProvider";

  /**
   * @return a remote project adapter implementation that is capable of executing the most common remote project operations.
   */
  IRemotingProject getProjectAdapter(IProject project);

  /**
   * @return {@link IObjectActionDelegate}s that implement the project menu items for remote projects
   */
  IObjectActionDelegate[] getProjectMenuItemDelegates();

  /**
   * @return a remote project client for the provided eclipse project.
   */
  BaseRemoteModule getRemotingClientProject(IProject project);

  /**
   * @return true if the specified project is a remote project.
   */
  boolean isRemotingProject(IProject project);

  /**
   * Updates the specified remote project's resources to support or not support remoting.
   */
  void updateRemotingEnablement(IProject project, RemoteServerConfigurations.ServerSelection remoteServers, IProgressMonitor monitor) throws CoreException;

  /**
   * Same as the overload with a monitor, but without progress reporting.
   */
  void updateRemotingEnablement(IProject project, boolean enabled) throws CoreException;

  /**
   * Switches remoting on or off as a whole, rather than per server selection.
   */
  void updateRemotingEnablement(IProject project, boolean enabled, IProgressMonitor monitor) throws CoreException;

  void generateRemoteXml(IProject project, IProgressMonitor monitor, boolean save);

  /**
   * The listener receives the path of a file after it has been saved successfully.
   */
  void setSaveListener(SaveListener l);

  interface SaveListener {
    void onSuccess(IPath file);
  }
}
