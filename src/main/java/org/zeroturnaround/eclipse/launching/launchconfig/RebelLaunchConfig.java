/*
 * Provides the shared base for launch configurations that switch JRebel on or off. It resolves
 * which JVM a configuration will run on, and it answers whether JRebel applies by asking the
 * default provider's check. Enabling JRebel on a working copy goes straight to setJRebelEnabled.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Defines operations for modifying the arguments of a launch configuration to enable/disable JRebel.
 */
public abstract class RebelLaunchConfig implements IRebelLaunchConfig {
  private static final Log log = Log.getInstance(RebelLaunchConfig.class);

  /**
   * Lets JDT pick the VM install the configuration would launch with, then converts it to a
   * JavaVM, which also records the pair in the helper's cache.
   */
  @Override
  @NotNull
  public JavaVM getJVM(ILaunchConfiguration config) throws CoreException {
    IVMInstall vmInstall = JavaRuntime.computeVMInstall(config);
    return JVMHelper.getJavaVM(vmInstall);
  }

  @Override
  public boolean isAskToLaunchWithJRebelAllowed(ILaunchConfiguration config) {
    return DefaultRebelLaunchConfigProvider.isAskToLaunchWithJRebelAllowed(config);
  }

  @Override
  public void setJRebelEnabledForWorkingCopyOnly(ILaunchConfigurationWorkingCopy workingCopy, boolean enabled) throws CoreException {
    setJRebelEnabled(workingCopy, enabled);
  }

  /**
   * Does nothing here, so the configuration is left as it is.
   */
  @Override
  public void updateIfNecessary(final ILaunchConfiguration config) throws CoreException {}

  /**
   * Uses the same check as isAskToLaunchWithJRebelAllowed, so the two answers always agree here.
   */
  @Override
  public boolean isJRebelApplicable(ILaunchConfiguration config) {
    return DefaultRebelLaunchConfigProvider.isAskToLaunchWithJRebelAllowed(config);
  }

}
