/*
 * Contract for reading and toggling JRebel and its logging on a launch configuration. Readers take
 * a configuration, and writers take a working copy that must be saved for changes to last.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public interface ILaunchHelper {

  public boolean isJRebelEnabled(ILaunchConfiguration config) throws CoreException;

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException;

  public boolean isLoggingEnabled(ILaunchConfiguration config) throws CoreException;

  public void setLoggingEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException;

}
