/*
 * Adds a creation overload that also receives an untyped Map of cookies alongside the launch
 * configuration.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import java.util.Map;

import org.eclipse.debug.core.ILaunchConfiguration;

public interface IRebelLaunchConfigProviderCookies extends IRebelLaunchConfigProvider {
  IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config, Map cookies);
}
