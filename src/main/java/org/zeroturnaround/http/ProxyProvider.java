package org.zeroturnaround.http;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;

import org.apache.hc.core5.http.HttpHost;

/**
 * Tells which proxy to use for a target and with which credentials. By default every target is
 * reached directly.
 */
public interface ProxyProvider {

  /**
   * Null for a direct connection.
   */
  default HttpHost getProxyFor(URI target) {
    return null;
  }

  /**
   * Null when no credentials are known.
   */
  default PasswordAuthentication getAuthenticationFor(HttpHost proxy) {
    return null;
  }

  /**
   * The proxy for url with its credentials, or null for a direct connection.
   */
  default ProxySettings getProxySettings(URL url) {
    HttpHost proxy = getProxyFor(URI.create(url.toString()));
    if (proxy == null) {
      return null;
    }
    PasswordAuthentication auth = getAuthenticationFor(proxy);
    return new ProxySettings(proxy.getSchemeName(), proxy.getHostName(), proxy.getPort(),
        auth == null ? null : auth.getUserName(), auth == null ? null : new String(auth.getPassword()));
  }
}
