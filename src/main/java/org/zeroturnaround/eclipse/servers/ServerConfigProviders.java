/*
 * Static helpers look up an optional IServerConfigProvider hook under EXT_ID and answer server
 * questions through it. They return zero servers and false when no provider is registered.
 */
package org.zeroturnaround.eclipse.servers;

import org.zeroturnaround.eclipse.Hooks;

public class ServerConfigProviders {

  public static final String EXT_ID = "org.zeroturnaround.eclipse.serverConfigProvider";

  public static IServerConfigProvider getProvider() {
    return Hooks.getHookOpt(IServerConfigProvider.class, EXT_ID);
  }

  public static int getServersCount() {
    IServerConfigProvider provider = getProvider();
    return provider != null ? provider.getServersCount() : 0;
  }

  public static boolean anyServersConfigured() {
    IServerConfigProvider provider = getProvider();
    return provider != null && provider.anyServersConfigured();
  }
}
