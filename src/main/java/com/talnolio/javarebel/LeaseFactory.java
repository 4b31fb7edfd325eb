package com.talnolio.javarebel;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the licence for a lease, located at the License Server root (the Team URL without its
 * token).
 */
public final class LeaseFactory {

  public static License createLicense(Lease lease) {
    String root = StringUtils.substringBeforeLast(StringUtils.stripEnd(JRebelSettings.getServerUrl(), "/"), "/");
    URI location;
    try {
      location = StringUtils.isBlank(root) ? null : new URI(root);
    } catch (Exception e) {
      location = null;
    }
    return new License(lease, location);
  }
}
