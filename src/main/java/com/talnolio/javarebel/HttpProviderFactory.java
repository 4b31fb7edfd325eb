package com.talnolio.javarebel;

import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * HTTP client for licensing requests: through the given proxy provider, else through the proxy of
 * the IDE's client settings.
 */
public final class HttpProviderFactory {

  public static Http create(ProxyProvider proxyProvider, JRebelClientSettings settings) {
    return new Http(proxyProvider != null ? proxyProvider : settings);
  }
}
