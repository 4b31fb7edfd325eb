/*
 * Lets callers pick proxies for a URI whether or not the loaded IProxyService declares
 * select(URI). The class looks that method up once when it loads; select then either invokes it
 * reflectively or falls back to a lookup by host and scheme.
 */
package org.zeroturnaround.eclipse.proxy;

import java.lang.reflect.Method;
import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

public class ProxyServiceBackport {

  private final IProxyService proxyService;

  private static Method selectMethod;

  static {
    try {
      // the select method is not present in every IProxyService version, so look it up reflectively
      selectMethod = IProxyService.class.getDeclaredMethod("select", URI.class);
    } catch (Exception e) {
      selectMethod = null;
    }
  }

  public ProxyServiceBackport(IProxyService proxyService) {
    this.proxyService = proxyService;
  }

  public IProxyData[] select(URI uri) {
    if (selectMethod != null) {
      try {
        return (IProxyData[]) selectMethod.invoke(proxyService, uri);
      } catch (Exception e) {
        // Any reflection failure, including an exception thrown inside select, surfaces unchecked.
        throw new RuntimeException(e);
      }
    } else {
      IProxyData proxyData = proxyService.getProxyDataForHost(uri.getHost(), uri.getScheme());
      // The fallback always yields a one-element array.
      return new IProxyData[] { proxyData };
    }
  }

  public String[] getNonProxiedHosts() {
    return proxyService.getNonProxiedHosts();
  }

}
