/*
 * Keeps the JRebel dynamic arguments inside a launch configuration's VM arguments attribute, by
 * giving the parent class an argument store built over that attribute with the parent's argument
 * formatter.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.eclipse.jrebel.args.LaunchConfigArgStore;

public class VMArgsDynArgsRebelLaunchConfig extends DynamicArgsRebelLaunchConfig {

  @Override
  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    return LaunchConfigArgStore.forAttrVMArguments(config, workingCopy, getArgFormatter(), true);
  }

}
