package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * One answer to "is this IDE licensed": the licence found (if any), an error to show, and the
 * state of a pending activation. Two statuses are equal when they read the same, which is how
 * Watcher notices a change.
 */
public class LicensingStatus {

  public final Licensing.SDKLicenseInfo license;
  /** Text of errorMessage, or null when there is no error. */
  public final String error;
  public final LicensingMessage errorMessage;
  private final ActivationStatus activationStatus;
  private final boolean loading;

  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    this(license, error == null ? null : new LicensingMessage(error), null, false);
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage) {
    this(license, errorMessage, null, false);
  }

  /**
   * A pending activation; its message is the error to show.
   */
  public LicensingStatus(ActivationStatus activationStatus) {
    this(null, activationStatus.getMessage() == null ? null : new LicensingMessage(activationStatus.getMessage()), activationStatus, false);
  }

  private LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage, ActivationStatus activationStatus, boolean loading) {
    this.license = license;
    this.errorMessage = errorMessage;
    this.error = errorMessage == null ? null : errorMessage.getText();
    this.activationStatus = activationStatus;
    this.loading = loading;
  }

  /**
   * Stands until the License Server has answered; it is not valid.
   */
  public static LicensingStatus createInitialLoadingStatus() {
    return new LicensingStatus(null, null, null, true);
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean hasLicense() {
    return license != null;
  }

  public boolean isValid() {
    return license != null && license.isValid();
  }

  public boolean hasError() {
    return error != null;
  }

  public boolean hasServerLicense() {
    return license != null && (license.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER1
        || license.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2);
  }

  public boolean isEvaluation() {
    return license != null && license.getLicenseType() == Licensing.SDKLicenseInfo.LICENSE_TYPE_EVALUATION;
  }

  /**
   * A licence that is not valid and whose end date has passed.
   */
  public boolean isExpired() {
    return license != null && !license.isValid() && license.getValidUntil() != null && license.getValidUntil().before(Calendar.getInstance());
  }

  /**
   * Whole days left of an evaluation licence (0 on its last day), or null for any other licence.
   */
  public Integer evaluationExpiryDays() {
    if (!isEvaluation() || license.getValidUntil() == null) {
      return null;
    }
    return (int) TimeUnit.MILLISECONDS.toDays(license.getValidUntil().getTimeInMillis() - System.currentTimeMillis());
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  public boolean isActivationPending() {
    return activationStatus != null && activationStatus.isPending();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LicensingStatus && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    String lic = license == null ? "none" : "source=" + license.getLicenseSource() + ", type=" + license.getLicenseType() + ", valid=" + license.isValid()
        + ", offline=" + license.isOfflineLease() + ", until=" + (license.getValidUntil() == null ? null : license.getValidUntil().getTime());
    return "LicensingStatus[license=" + lic + ", error=" + error + ", activation=" + activationStatus + ", loading=" + loading + "]";
  }
}
