/*
 * Static entry points for managing the JRebel remote server configurations held by IdeRemoting and
 * for turning Eclipse launch configurations into bound JRebel launch configs. The server methods
 * synchronize on the class, so add, remove and list calls do not interleave, and addServer relies
 * on getAllServers to reject duplicate URIs. getBoundRebelLaunchConfigurations walks the debug
 * plugin's launch manager and passes each configuration through tryToCreateBoundRebelLaunchConfig.
 * That method asks RebelLaunchConfigProviders for an adaptor, binds it, and skips any
 * configuration that no provider can adapt.
 */
package org.zeroturnaround.eclipse.api;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.zeroturnaround.eclipse.launching.launchconfig.BoundRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.LaunchConfigLaunchables;
import org.zeroturnaround.eclipse.launching.launchconfig.RebelLaunchConfigProviders;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class JRebelIntegration {

  private static Log log = Log.getInstance(JRebelIntegration.class);

  /**
   * Add a new JRebel Server configuration.
   * @param uri URI of the JRebel Server.
   * @param serverName Name of your new server configuration entry. It is mostly only used in UI for user
   * to understand what is this server about.
   */
  public static synchronized void addServer(URI uri, String serverName) {
    if(uri == null) {
      throw new IllegalArgumentException("Server uri can not be null");
    }
    log.debug("Trying to add new remote server with name {} and URI {}", serverName, uri);
    // The duplicate check compares URIs only, so a second entry with the same URI but a different
    // name is still rejected. The nested synchronized call is fine because the class lock is
    // reentrant.
    if(getAllServers().contains(uri)) {
      log.error("Already have remote server with URI {}, not adding duplicate", uri);

      return;
    }
    RemoteServerConfiguration server = new RemoteServerConfiguration();
    // New entries start with sync enabled; serverName is not validated here.
    server.setSyncEnabled(true);
    server.setUrl(uri);
    server.setName(serverName);
    IdeRemoting.getInstance().getConfigurations().added(server);
    log.debug("Successfully added new server");
  }

  /**
   * Removes remote server configurations by URI
   * @param uri Will remove configurations that is using exactly this URI
   */
  public static synchronized void removeServer(URI uri) {
    if(uri == null) {
      throw new IllegalArgumentException("Server uri can not be null");
    }
    RemoteServerConfigurations instance = IdeRemoting.getInstance().getConfigurations();
    // Works on a copy so the iterator can remove entries freely, then hands the whole filtered
    // list back in one replaceInstanceServers call.
    List<RemoteServerConfiguration> currentServers = new ArrayList<RemoteServerConfiguration>(
        instance.getInstanceServers());
    Iterator<RemoteServerConfiguration> it = currentServers.iterator();
    int removedServerCount = 0;
    while(it.hasNext()) {
      RemoteServerConfiguration conf = it.next();
      if(uri.equals(conf.getUrl())) {
        it.remove();
        removedServerCount++;
      }
    }
    // Skips the replace when nothing matched, so an unknown URI leaves the configurations
    // untouched.
    if(removedServerCount > 0) {
      instance.replaceInstanceServers(currentServers);
    }
    log.debug("Removed {} servers with URI {}", removedServerCount, uri);
  }

  /**
   * Finds the URIs of all configured JRebel servers
   * @return List of distinct server URIs
   */
  public static synchronized List<URI> getAllServers() {
    // The HashSet collapses configurations that share a URI, so two entries at the same URI yield
    // one element, and the order of the returned list is unspecified. Configurations without a URL
    // are skipped.
    Set<URI> uniqueUris = new HashSet<URI>();

    for(RemoteServerConfiguration conf : IdeRemoting.getInstance().getConfigurations().getInstanceServers()) {
      if(conf.getUrl() != null) {
        uniqueUris.add(conf.getUrl());
      }
    }
    return new ArrayList<URI>(uniqueUris);
  }

  public static List<BoundRebelLaunchConfig> getBoundRebelLaunchConfigurations() throws CoreException {
    List<BoundRebelLaunchConfig> rebelLaunchConfigs = new ArrayList<BoundRebelLaunchConfig>();
    //Get all launch configurations
    for (ILaunchConfiguration launchConfig : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
      BoundRebelLaunchConfig boundRebelLaunchConfig = tryToCreateBoundRebelLaunchConfig(launchConfig);
      if (boundRebelLaunchConfig != null) {
        rebelLaunchConfigs.add(boundRebelLaunchConfig);
      }
    }
    return rebelLaunchConfigs;
  }

  public static BoundRebelLaunchConfig tryToCreateBoundRebelLaunchConfig(ILaunchConfiguration launchConfig) {
    Map<String, Object> cookies;
    try {
      // A failure to read the attributes is not fatal; the provider is called with null cookies
      // instead.
      cookies = launchConfig.getAttributes();
    } catch (CoreException e) {
      cookies = null;
    }

    IRebelLaunchConfig adaptor = RebelLaunchConfigProviders.createRebelLaunchConfig(launchConfig, cookies);
    // Returns null rather than throwing so getBoundRebelLaunchConfigurations can skip
    // configurations that cannot be adapted.
    if(adaptor == null) {
      log.warn("Failed to create RebelLaunchConfig for launch configuration {}", launchConfig);
      return null;
    }
    return LaunchConfigLaunchables.bind(launchConfig, adaptor);
  }
}
