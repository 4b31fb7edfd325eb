package org.zeroturnaround.jrebel.ide.common.ui.activation;

import com.talnolio.javarebel.ServerReply;

import java.util.Calendar;
import java.util.Map;
import java.util.function.Consumer;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Texts of the activation panels.
 */
public final class Messages {

  static final String ACTIVATION_PENDING = "Waiting for the email address to be verified.";
  static final String NO_LICENSE = "No valid license found.";

  private Messages() {
  }

  /**
   * A trial service reply ({"status":..,"content":..}) becomes its content. Where the content maps
   * form fields to their errors, each field is marked invalid and the errors are shown one a line.
   * Any other text is shown as it is.
   */
  public static String processMessage(String message, Consumer<String> invalidField) {
    if (message == null || !message.trim().startsWith("{")) {
      return message;
    }
    try {
      Object content = ServerReply.parseJson(message.trim()).get("content");
      if (content instanceof Map) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<?, ?> field : ((Map<?, ?>) content).entrySet()) {
          invalidField.accept(String.valueOf(field.getKey()));
          text.append(text.length() > 0 ? "\n" : "").append(field.getValue());
        }
        return text.toString();
      }
      return content != null ? content.toString() : message;
    } catch (RuntimeException e) {
      return message;
    }
  }

  public static String getTrialActivatedMessage(LicensingStatus status) {
    return "Your trial is activated" + until(status, " and ends on ") + ".";
  }

  public static String getTrialActiveMessage(LicensingStatus status) {
    Integer days = status.evaluationExpiryDays();
    return "You are using a trial" + until(status, " that ends on ") + (days == null ? "" : " (" + days + " days left)") + ".";
  }

  public static String getLicenseActivatedMessage(LicensingStatus status) {
    if (status.license != null && status.license.isOfflineLease() && status.license.getValidUntil() != null) {
      return "You are working offline; your offline seat expires on " + until(status, "") + ".";
    }
    return "Your license is activated" + until(status, " and valid until ") + ".";
  }

  public static String getTrialExpiredMessage(LicensingStatus status) {
    return "Your trial ended" + until(status, " on ") + ".";
  }

  public static String getLicenseExpiredMessage(LicensingStatus status) {
    return "Your license expired" + until(status, " on ") + ".";
  }

  /**
   * The licence's end date after prefix, with the time of day for an offline seat; "" without one.
   */
  private static String until(LicensingStatus status, String prefix) {
    Calendar end = status.license == null ? null : status.license.getValidUntil();
    if (end == null) {
      return "";
    }
    return prefix + (status.license.isOfflineLease() ? LicenseUtils.getExpiryDateDisplayStringForOfflineLease(end.getTime())
        : LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(end.getTime()));
  }
}
