/*
 * Pairs a launch configuration with its IRebelLaunchConfig by wrapping both in a new
 * BoundRebelLaunchConfig on every call.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchConfigLaunchables {
  public static BoundRebelLaunchConfig bind(ILaunchConfiguration launchable, IRebelLaunchConfig adaptor) {
    return new BoundRebelLaunchConfig(launchable, adaptor);
  }
}
