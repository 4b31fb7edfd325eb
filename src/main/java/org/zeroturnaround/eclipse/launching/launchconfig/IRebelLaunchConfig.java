/*
 * The launch-configuration form of IRebelLaunchable, adding access to the argument store, an
 * update step for existing arguments, and checks on whether JRebel applies and whether to prompt
 * before launch.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

/**
 * LaunchConfig specific {@link IRebelLaunchable}
 */

public interface IRebelLaunchConfig extends IRebelLaunchable<ILaunchConfiguration, ILaunchConfigurationWorkingCopy> {
  
  /**
   * The implementations shown take a null working copy for reads and the working copy itself for
   * edits.
   */
  ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration conf, ILaunchConfigurationWorkingCopy wc) throws CoreException;

  boolean isAskToLaunchWithJRebelAllowed(ILaunchConfiguration conf);
  
  void setJRebelEnabledForWorkingCopyOnly(ILaunchConfigurationWorkingCopy wc, boolean enable) throws CoreException;
  
  /**
   * The implementations shown skip working copies and save the configuration they rewrite.
   */
  void updateIfNecessary(ILaunchConfiguration conf) throws CoreException;
  
  boolean isJRebelApplicable(ILaunchConfiguration conf);

}
