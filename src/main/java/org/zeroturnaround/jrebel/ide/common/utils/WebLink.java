package org.zeroturnaround.jrebel.ide.common.utils;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

/**
 * Web pages the IDE opens, tagged with the source parameter that tells where they were opened
 * from.
 */
public class WebLink {

  public static final String JREBEL_EULA = "https://product.example/software/eula/";

  private static final String TRIAL_EXTENSION = "https://www.vendor.example/products/trial-extension";
  private static final String OFFLINE_REGISTRATION = "https://www.vendor.example/products/trial";

  public static String getJrebelExtendTrialLink(LicensingStatus status) {
    return TRIAL_EXTENSION + "?source=eclipse-activation&expired=" + (status != null && status.isExpired());
  }

  public static String getOfflineRegistrationLink(Product product) {
    return OFFLINE_REGISTRATION + "?source=" + product.name().toLowerCase() + "-offline";
  }

  /**
   * Adds "source=eclipse-notification" to a web link that has no source parameter yet (before any
   * "#fragment"); other links come back unchanged.
   */
  public static String processTrackingUrl(String url) {
    if (url == null || !url.matches("(?i)https?://.*") || url.matches(".*[?&]source=.*")) {
      return url;
    }
    int hash = url.indexOf('#');
    String base = hash < 0 ? url : url.substring(0, hash);
    String fragment = hash < 0 ? "" : url.substring(hash);
    return base + (base.contains("?") ? "&" : "?") + "source=eclipse-notification" + fragment;
  }
}
