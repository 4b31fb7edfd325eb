/*
 * Keeps the JRebel arguments in one named environment variable of a launch configuration instead
 * of the VM argument field. The inherited LaunchHelper logic for enabling, logging and parameters
 * therefore edits that variable's value.
 */
package org.zeroturnaround.eclipse.launch;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

public class EnvVarLaunchHelper extends LaunchHelper {

  private String envVarName;

  public EnvVarLaunchHelper(String envVarName) {
    this.envVarName = envVarName;
  }

  /**
   * The flag picks between the ${jrebel_args} and ${jrebel_args.unquoted} variable names.
   */
  public EnvVarLaunchHelper(String envVarName, boolean quotedPaths) {
    this.envVarName = envVarName;
    setUseQuotedPaths(quotedPaths);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected String getVMArguments(ILaunchConfiguration config) throws CoreException {
    // A configuration without environment attributes gets an empty map, so a missing variable
    // reads as an empty string.
    Map<String, String> environmentVars = config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap<String, String>());
    String value = environmentVars.get(envVarName);
    return value != null ? value : ""; // $NON-NLS-1$
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void setVMArguments(ILaunchConfigurationWorkingCopy workingCopy, String newArgs) throws CoreException {
    // The whole map is read, one entry is changed and the map is written back, which keeps the
    // other variables.
    Map<String, String> environmentVars = workingCopy.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap<String, String>());
    environmentVars.put(envVarName, newArgs);
    workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environmentVars);
  }
}
