package org.zeroturnaround.jrebel.client.hostenv;

import java.net.URL;

import org.zeroturnaround.http.ProxySettings;

/**
 * The proxy the IDE uses for a URL.
 */
public interface EnvironmentProxyOptions {

  /**
   * @return null for a direct connection.
   */
  ProxySettings getProxySettings(URL targetUrl);
}
