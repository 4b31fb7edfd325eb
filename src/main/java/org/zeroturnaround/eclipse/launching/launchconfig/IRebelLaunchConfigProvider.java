/*
 * Maps an Eclipse launch configuration to an IRebelLaunchConfig and decides, per launch, whether
 * to disable JRebel.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface IRebelLaunchConfigProvider {

  IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config);

  boolean shouldDisableJRebel(ILaunch config);
}
