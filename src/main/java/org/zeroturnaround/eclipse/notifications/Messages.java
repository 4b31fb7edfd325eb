/*
 * Holds the notification popups' translatable strings, which Eclipse NLS fills from the messages
 * properties bundle when the class is first loaded.
 */
package org.zeroturnaround.eclipse.notifications;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  /**
   * Base name of the properties bundle. Each public static String field receives the value whose
   * key equals the field name, so renaming a field requires renaming its key.
   */
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.notifications.messages"; //$NON-NLS-1$

  public static String ExpirationImminentNotification_1Day;
  public static String ExpirationImminentNotification_Days;
  public static String ExpirationImminentNotification_EvalWillExpireIn;
  public static String ExpirationImminentNotification_NotificationTitle;
  public static String ExpirationImminentNotification_UpdateJRebelLicense;
  public static String ExpirationImminentNotification_YouCanPurchaseAt;

  public static String LicenseExpiredNotification_LicenseExpired;

  public static String LicenseExpiredNotification_NotActivatedYet;

  /**
   * These keys feed the milestone table in RedeployStatsPopup. The 80-hour tweet key has no
   * underscore before Tweet, and the properties key must use that spelling.
   */
  public static String RedeployStatsPopup_160Hours;

  public static String RedeployStatsPopup_160Hours_Tweet;
  public static String RedeployStatsPopup_24Hours;
  public static String RedeployStatsPopup_24Hours_Tweet;
  public static String RedeployStatsPopup_2Hours;
  public static String RedeployStatsPopup_320Hours;
  public static String RedeployStatsPopup_320Hours_Tweet;
  public static String RedeployStatsPopup_40Hours;
  public static String RedeployStatsPopup_40Hours_Tweet;
  public static String RedeployStatsPopup_80Hours;
  public static String RedeployStatsPopup_80HoursTweet;

  public static String RedeployStatsPopup_8Hours;

  public static String RedeployStatsPopup_NotificationTitle;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private constructor: the class only holds static fields.
   */
  private Messages() {
  }
}
