package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.eclipse.jrebel.args.LaunchConfigArgStore;

/**
 * IRebelLaunchConfig for application servers storing args - by env var.
 */

public class EnvVarDynArgsRebelLaunchConfig extends DynamicArgsRebelLaunchConfig {

  private String envVarName;

  /**
   * Constructor for typical env var storing enhancement, ({@see CATALINA_OPTS}).
   * Will use default values.
   */
  public EnvVarDynArgsRebelLaunchConfig(final String envVarName) {
    // Quoting keeps the default, true.
    this.envVarName = envVarName;
  }

  /**
   * Constructor for typical env var storing enhancement, ({@see CATALINA_OPTS}).
   */
  public EnvVarDynArgsRebelLaunchConfig(final String envVarName, final boolean quotedPaths) {
    this.envVarName = envVarName;
    // false selects ArgFormatter.ID for every store this adaptor builds.
    this.useQuotedPaths = quotedPaths;
  }

  @Override
  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(final ILaunchConfiguration conf, final ILaunchConfigurationWorkingCopy wc) throws CoreException {
    // The args live in the named environment variable. The formatter is read on each call, so
    // later changes to useQuotedPaths take effect.
    return LaunchConfigArgStore.forEnvVar(conf, wc, envVarName, getArgFormatter(), true);
  }
}
