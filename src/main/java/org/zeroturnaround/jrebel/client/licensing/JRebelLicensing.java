package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The IDE's licensing engine: tells the licensing status and activates a licence, a License Server
 * seat or a trial.
 */
public interface JRebelLicensing {

  /**
   * The current status; Watcher is told of it.
   */
  LicensingStatus getLicensingStatus();

  /**
   * State of an activation waiting for email confirmation on the License Server.
   */
  LicensingStatus getActivationStatus();

  /**
   * Reserves the License Server seat in use.
   */
  LicensingStatus reserveSeat() throws Licensing.ActivationException;

  LicensingStatus activateLicenseFile(File file);

  /**
   * token is a Team URL (then email identifies the user to the License Server) or an activation code.
   */
  LicensingStatus activateLicenseToken(String token, String email);

  LicensingStatus registerTrial(TrialRegistrationFormData formData);

  /**
   * Takes an offline seat for the given number of days.
   */
  void goOffline(int days) throws Licensing.ActivationException;

  /**
   * Gives the offline seat back.
   */
  void goOnline() throws Licensing.ActivationException;

  boolean isTrialRegistrationAvailable();

  /**
   * Whether this IDE runs on a trial licence; refresh asks for a new status first.
   */
  boolean isTrialFootprintDetected(boolean refresh);

  String extractMessage(Licensing.ActivationException e);

  /**
   * Guid of this installation.
   */
  String getGuid();

  static JRebelLicensing getInstance() {
    return JRebelLicensingImpl.INSTANCE;
  }

  static LicensingMessage getActivationExceptionFaultString(Licensing.ActivationException e) {
    return new LicensingMessage(e.getFaultString());
  }

  /**
   * Tells a remote server which IDE and which licence a request comes from.
   */
  static Map<String, String> getAdditionalHeadersForRemotingRequest(Licensing.SDKLicenseInfo info, String ide) {
    Map<String, String> headers = new LinkedHashMap<String, String>();
    headers.put("X-Rebel-IDE", ide);
    if (info != null) {
      headers.put("X-Rebel-Guid", info.getGuid());
      headers.put("X-Rebel-License-Valid", String.valueOf(info.isValid()));
    }
    return headers;
  }
}
