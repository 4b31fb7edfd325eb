/*
 * Supplies LaunchHelper with the JDT VM arguments attribute of a launch configuration as the text
 * it reads and rewrites.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class VmArgsLaunchHelper extends LaunchHelper {

  @Override
  protected String getVMArguments(ILaunchConfiguration lc) throws CoreException {
    String value = lc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    // A missing attribute yields the empty-string default, and a null is also turned into empty,
    // so callers never receive null.
    return value != null ? value : "";
  }

  @Override
  protected void setVMArguments(ILaunchConfigurationWorkingCopy lcwc, String args) throws CoreException {
    lcwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, args);
  }

}
