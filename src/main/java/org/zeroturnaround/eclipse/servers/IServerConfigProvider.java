package org.zeroturnaround.eclipse.servers;

/**
 * Interface for plugins which are able to inform jrebel plugin of any configured servers
 * you may configure implementations of this interface in org.zeroturnaround.eclipse.config.servers extension point
 */
public interface IServerConfigProvider {

  /**
   * Extension point id; ServerConfigProviders looks up providers with its own EXT_ID.
   */
  String EXT_ID = "org.zeroturnaround.eclipse.config.servers";

  /**
   * @return number of configured servers
   */
  public int getServersCount();

  /**
   * @return true if any servers are configured
   */
  public boolean anyServersConfigured();

}
