package org.zeroturnaround.common.util;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LicenseUtils {

  private static final Log log = Log.getInstance(LicenseUtils.class);

  /** An offline seat ends at a time of day, so that is shown too, e.g. "May 1, 2024 13:45". */
  public static String getExpiryDateDisplayStringForOfflineLease(Date validUntil) {
    return String.format(Locale.ENGLISH, "%1$tB %1$te, %1$tY %1$tR", validUntil);
  }

  /** E.g. "May 1, 2024". */
  public static String getExpiryDateDisplayStringForDedicatedLicense(Date validUntil) {
    return String.format(Locale.ENGLISH, "%1$tB %1$te, %1$tY", validUntil);
  }

  /**
   * Whether the configured preferred licence source is a licence server (values 1 and 2, as
   * Watcher reads them). An unset or unreadable value counts as not a server.
   */
  public static boolean isPreferredLicenseServer() {
    try {
      Object preferred = JRebelConfiguration.getDefault().preferredLicense().getValue();
      return Integer.valueOf(1).equals(preferred) || Integer.valueOf(2).equals(preferred);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * jrebel.lic in the settings directory, where an activation saves it, or null when it isn't there.
   */
  public static File findDefaultLicenseFile() {
    File file = new File(JRebel.getUserHomeDir(), "jrebel.lic");
    return file.isFile() ? file : null;
  }

  /**
   * End of the evaluation licence in the last known licensing status, whether or not it has passed;
   * null when that status holds no evaluation licence.
   */
  public static Calendar getDetectedTrialEndDate() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    if (status == null || status.license == null || !status.isEvaluation()) {
      return null;
    }
    return status.license.getValidUntil();
  }

  public static void traceLog(LicensingStatus licensingStatus) {
    log.trace("licensing status: {}", licensingStatus);
  }
}
