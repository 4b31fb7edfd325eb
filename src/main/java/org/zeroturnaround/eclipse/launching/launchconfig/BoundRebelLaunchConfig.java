/*
 * Binds an ILaunchConfiguration to its IRebelLaunchConfig adaptor and supplies the Eclipse
 * working-copy lifecycle. Working copies come from the configuration, and saving through doSave
 * returns the stored configuration. It can also tell whether the configuration is a plain local
 * Java application.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.eclipse.launching.BoundRebelLaunchable;

/**
 * A bound {@link IRebelLaunchConfig}.
 * @see BoundRebelLaunchable
 * @see RebelLaunchConfig
 */

public class BoundRebelLaunchConfig extends BoundRebelLaunchable<ILaunchConfiguration, ILaunchConfigurationWorkingCopy> {

  private static final String STANDALONE_LAUNCH_CONFIGURATION_TYPE_ID = "org.eclipse.jdt.launching.localJavaApplication";
  
  /**
   * Requires the launch-config adaptor type, which is narrower than the generic IRebelLaunchable.
   */
  public BoundRebelLaunchConfig(ILaunchConfiguration launchable, IRebelLaunchConfig adaptor) {
    super(launchable, adaptor);
  }
  
  public ILaunchConfigurationWorkingCopy getWorkingCopy() throws CoreException {
    return launchable.getWorkingCopy();
  }
  
  public ILaunchConfiguration saveWorkingCopy(ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    return workingCopy.doSave();
  }
  
  /**
   * True only when the configuration's type id equals the JDT local Java application id.
   */
  public boolean isStandaloneType() {
    return RebelLaunchConfigProviders.typeIdMatches(launchable, STANDALONE_LAUNCH_CONFIGURATION_TYPE_ID);
  }
  
}
