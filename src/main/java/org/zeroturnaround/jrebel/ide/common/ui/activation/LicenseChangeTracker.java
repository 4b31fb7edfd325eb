package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Remembers the status the dialog opened with, to tell whether a trial was activated while it was
 * open.
 */
public class LicenseChangeTracker {

  private final LicensingStatus initialStatus;
  private volatile boolean trialActivated;

  public LicenseChangeTracker(LicensingStatus initialStatus) {
    this.initialStatus = initialStatus;
  }

  /**
   * A valid trial the dialog did not open with counts as activated here.
   */
  public void compareToInitialLicenseStatus(LicensingStatus status) {
    if (status.isValid() && status.isEvaluation() && !(initialStatus.isValid() && initialStatus.isEvaluation())) {
      trialActivated = true;
    }
  }

  public boolean isTrialActivated() {
    return trialActivated;
  }
}
