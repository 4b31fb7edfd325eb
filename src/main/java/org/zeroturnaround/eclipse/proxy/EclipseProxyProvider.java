/*
 * A singleton links the Eclipse platform proxy settings to the HTTP client's ProxyProvider
 * contract. getProxyFor asks the OSGi IProxyService for proxies that match a URI. It retries an
 * https URI as http when nothing matches, then picks the entry whose type fits the scheme and
 * turns it into an HttpHost. getAuthenticationFor searches the configured proxy entries, plus the
 * native ones when available, for a matching host and port that needs authentication, and
 * otherwise asks the user through the p2 UI services. Lookup failures are logged and answered with
 * null, the same as no proxy.
 */
package org.zeroturnaround.eclipse.proxy;

import org.zeroturnaround.http.ProxyProvider;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hc.core5.http.HttpHost;
import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.UIServices;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseProxyProvider implements ProxyProvider {

  /**
   * Created eagerly and reached only through getInstance, since the constructor is private.
   */
  private static final EclipseProxyProvider instance = new EclipseProxyProvider();
  private static final Log log = Log.getInstance(EclipseProxyProvider.class);

  /**
   * Filled on first use by getProxyService and then shared by getProxyFor and getAllProxies.
   */
  private IProxyService proxyService;

  private EclipseProxyProvider() {}

  public static EclipseProxyProvider getInstance() {
    return instance;
  }

  @Override
  public HttpHost getProxyFor(URI target) {
    log.debug("getProxyFor {}", target);
    // A null target gets the same null answer as a target for which no proxy applies.
    if (target == null) {
      return null;
    }
    try {
      // first try with actual scheme of uri
      IProxyData[] proxyDatas = getProxyService().select(target);
      if (proxyDatas.length == 0 && "https".equals(target.getScheme())) {
        // then try with same uri but scheme http
        URI httpUri = new URI("http", target.getRawSchemeSpecificPart(), null);
        // The field is already set here, because getProxyService was called just above.
        proxyDatas = proxyService.select(httpUri);
      }
      IProxyData proxyData = selectOne(target, proxyDatas);
      if (proxyData != null) {
        log.debug("Proxy settings [type: {}, host: {}:{}, user: {}, reqAuth: {}] for {}",
            proxyData.getType(), proxyData.getHost(), proxyData.getPort(), proxyData.getUserId(),
            proxyData.isRequiresAuthentication(), target);
        // Only host and port are returned; credentials are supplied separately through
        // getAuthenticationFor.
        return new HttpHost(proxyData.getHost(), proxyData.getPort());
      } else {
        log.debug("No proxy found for {}", target);
        return null;
      }
    } catch (Exception e) {
      // Any failure, such as a bad URI or an unavailable service, is logged and then treated as no
      // proxy.
      log.error(e);
      return null;
    }
  }

  private IProxyData selectOne(URI target, IProxyData[] proxyDatas) {
    if (proxyDatas == null || proxyDatas.length == 0) {
      return null;
    }

    // The original target's scheme decides the preferred type, even when the entries came from the
    // http retry.
    boolean isHttps = "https".equals(target.getScheme());
    for (IProxyData proxyData : proxyDatas) {
      if (!isHttps && "HTTP".equals(proxyData.getType())) {
        return proxyData;
      } else if (isHttps && "HTTPS".equals(proxyData.getType())) {
        return proxyData;
      }
    }
    // no proxy of the matching type, fall back to the first one
    return proxyDatas[0];
  }

  private IProxyService getProxyService() {
    // Locking on the instance means concurrent first callers load the service only once.
    synchronized (this) {
      if (proxyService == null) {
        proxyService = loadProxyService();
      }
    }
    return proxyService;
  }

  private static IProxyService loadProxyService() {
    // The service is looked up by interface name in the plugin's bundle context, which needs the
    // RebelPlugin default instance to be available.
    ServiceReference serviceReference =
        getBundleContext().getServiceReference(IProxyService.class.getName());
    final IProxyService service =
        (IProxyService) getBundleContext().getService(serviceReference);
    return service;
  }

  private static BundleContext getBundleContext() {
    return RebelPlugin.getDefault().getBundle().getBundleContext();
  }

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    log.debug("Eclipse getAuthenticationFor {}:{}", host);
    // The first entry that needs authentication and has the same host name string and port wins; a
    // null stored password becomes an empty char array.
    for (IProxyData p : getAllProxies()) {
      if (p.isRequiresAuthentication() && host.getHostName().equals(p.getHost())
          && host.getPort() == p.getPort()) {
        String pwd = p.getPassword();
        return new PasswordAuthentication(p.getUserId(), pwd != null ? pwd.toCharArray() : new char[0]);
      }
    }
    // When no stored proxy entry matches, the user is asked interactively instead.
    return getPasswordFromUser(host);
  }

  private PasswordAuthentication getPasswordFromUser(HttpHost host) {
    // Returns null when the provisioning agent has no UIServices or when the user supplies no
    // details.
    IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(
        getBundleContext(), IProvisioningAgent.SERVICE_NAME);
    UIServices adminUIService = (UIServices) agent.getService(UIServices.SERVICE_NAME);
    if (adminUIService == null) {
      return null;
    }
    log.info("Eclipse asking client in UI for proxy authentication details");

    // this will give user credentials for hostname
    UIServices.AuthenticationInfo loginDetails = adminUIService.getUsernamePassword(host.getHostName());
    if (loginDetails == null) {
      return null;
    }
    PasswordAuthentication result =
        new PasswordAuthentication(loginDetails.getUserName(),
            loginDetails.getPassword().toCharArray());
    log.debug("Eclipse caching and returning authentication details {}:{}",
        result.getUserName(), result.getPassword() != null);

    return result;
  }

  private List<IProxyData> getAllProxies() {
    IProxyService proxyService = getProxyService();
    List<IProxyData> proxies = new ArrayList<IProxyData>();
    // Configured entries come before native ones, so getAuthenticationFor prefers them when both
    // match. Native data is added only when the service is the platform ProxyManager.
    proxies.addAll(Arrays.asList(proxyService.getProxyData()));
    if (proxyService instanceof ProxyManager) {
      IProxyData[] data = ((ProxyManager) proxyService).getNativeProxyData();
      proxies.addAll(Arrays.asList(data));
    }
    return proxies;
  }
}
