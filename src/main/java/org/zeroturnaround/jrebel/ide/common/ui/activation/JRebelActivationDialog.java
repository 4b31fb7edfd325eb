package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The activation dialog, told of every licensing status an activation or the poller brings.
 */
public interface JRebelActivationDialog {

  void setLicensingStatus(LicensingStatus licensingStatus);
}
