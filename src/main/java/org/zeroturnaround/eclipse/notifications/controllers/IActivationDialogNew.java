/*
 * Calls a license activation dialog accepts from its controller: showing a licensing result,
 * either a string or SDK license info, or a status; switching tabs; and closing.
 */
package org.zeroturnaround.eclipse.notifications.controllers;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public interface IActivationDialogNew {
  void setLicensingStatus(Either<String, Licensing.SDKLicenseInfo> licensingResult);
  void setLicensingStatus(LicensingStatus licensingStatus);
  void switchToTab(int id);
  boolean close();
}
