/*
 * Gives proxy settings for a target URL by asking EclipseProxyProvider and returning a new
 * ProxySettings built from its result, or null when the provider returns null; one shared instance
 * is reached through getInstance.
 */
package org.zeroturnaround.eclipse.hostenv;

import java.net.URL;

import org.zeroturnaround.eclipse.proxy.EclipseProxyProvider;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentProxyOptions;
import org.zeroturnaround.http.ProxySettings;

public class EclipseEnvironmentProxyOptions implements EnvironmentProxyOptions {

  private static final EclipseEnvironmentProxyOptions instance = new EclipseEnvironmentProxyOptions();

  protected EclipseEnvironmentProxyOptions() {
  }

  public static EclipseEnvironmentProxyOptions getInstance() {
    return instance;
  }

  public ProxySettings getProxySettings(URL targetUrl) {
    ProxySettings eclipse = EclipseProxyProvider.getInstance().getProxySettings(targetUrl);
    if (eclipse != null) {
      // A fresh object is built from the provider result's schema, host, port, username and
      // password.
      return new ProxySettings(eclipse.getSchema(), eclipse.getHost(), eclipse.getPort(), eclipse.getUsername(), eclipse.getPassword());
    } else {
      return null;
    }
  }
}
