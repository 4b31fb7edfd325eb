/*
 * Creates a RebelLaunchConfigurationAdaptor for a configuration and decides, per launch, whether
 * JRebel must be turned off.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface IRebelLaunchConfigurationAdaptorProvider {

  public RebelLaunchConfigurationAdaptor createAdaptor(ILaunchConfiguration configuration);

  /**
   * Used to enforce provider specific exclusion rules.
   */
  public boolean shouldDisableJRebel(ILaunch launch);

}
