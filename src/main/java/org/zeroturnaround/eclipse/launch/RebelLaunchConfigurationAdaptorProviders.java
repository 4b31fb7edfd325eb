/*
 * Discovers adaptor providers registered under the extension ID through Hooks and consults them in
 * their returned order. createAdaptor returns the first non-null adaptor a provider builds for a
 * configuration, or null when none claims it; shouldDisableJRebel returns true as soon as any
 * provider votes to disable.
 */
package org.zeroturnaround.eclipse.launch;

import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.zeroturnaround.eclipse.Hooks;

public class RebelLaunchConfigurationAdaptorProviders {
  
  public static final String EXT_ID = "org.zeroturnaround.eclipse.rebelLaunchConfigurationAdaptor";
  
  public static IRebelLaunchConfigurationAdaptorProvider[] getProviders() {
    // Providers are fetched anew on every call, so createAdaptor and shouldDisableJRebel each
    // query Hooks each time.
    List<IRebelLaunchConfigurationAdaptorProvider> hookList = Hooks.getHookList(IRebelLaunchConfigurationAdaptorProvider.class, EXT_ID);
    return hookList.toArray(new IRebelLaunchConfigurationAdaptorProvider[hookList.size()]);
  }
  
  public static RebelLaunchConfigurationAdaptor createAdaptor(ILaunchConfiguration config) {
    IRebelLaunchConfigurationAdaptorProvider[] providers = getProviders();
    for(IRebelLaunchConfigurationAdaptorProvider provider : providers) {
      RebelLaunchConfigurationAdaptor adaptor = provider.createAdaptor(config);
      if(adaptor != null) return adaptor;
    }
    return null;
  }
  
  public static boolean shouldDisableJRebel(ILaunch launch) {
    IRebelLaunchConfigurationAdaptorProvider[] providers = getProviders();
    for(IRebelLaunchConfigurationAdaptorProvider provider : providers) {
      if(provider.shouldDisableJRebel(launch)) return true;
    }
    return false;
  }
}
