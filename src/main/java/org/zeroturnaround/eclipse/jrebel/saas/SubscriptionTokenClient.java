package org.zeroturnaround.eclipse.jrebel.saas;

import java.util.prefs.Preferences;

/**
 * Reads the subscription token from the user's Java preferences node /jrebel, beside the lease
 * values JRebelJavaPreferences reads.
 */
public class SubscriptionTokenClient {

  private static final String PREF_KEY_PRODUCT_END = "subscription_product_end";

  public static SubscriptionTokenEnvelop readFromJavaPreferences() {
    return new SubscriptionTokenEnvelop(Preferences.userRoot().node("/jrebel").getLong(PREF_KEY_PRODUCT_END, 0));
  }
}
