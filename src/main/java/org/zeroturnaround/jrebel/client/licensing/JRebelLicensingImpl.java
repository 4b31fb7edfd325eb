/*
 * Answers the IDE's licensing queries and actions by delegating to the LeaseManager singleton and
 * wrapping each outcome in a LicensingStatus. getLicensingStatus is the central read: it needs a
 * configured server, prefers a stored offline lease over the server licence, and reports each
 * result to Watcher. goOffline, goOnline and a successful token activation call it so that Watcher
 * sees the change. Trial registration gets a licence-server URL from the trial service and then
 * activates it the same way as a token the user typed.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.HttpProviderFactory;
import com.talnolio.javarebel.InstallationId;
import com.talnolio.javarebel.JRebelSettings;
import com.talnolio.javarebel.Lease;
import com.talnolio.javarebel.LeaseFactory;
import com.talnolio.javarebel.LeaseManager;
import com.talnolio.javarebel.License;
import com.talnolio.javarebel.LicenseException;
import com.talnolio.javarebel.ServerReply;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Licenses the IDE through a License Server seat (LeaseManager), kept offline when an offline seat
 * is stored. A seat counts only when its lease signature verifies against PublicKeys. Licence files
 * and activation codes are refused: this build holds no key to check them with. Trials are asked of
 * the trial service, whose URL the system property rebel.trial.url may override.
 */
public class JRebelLicensingImpl implements JRebelLicensing {

  private static final Log log = Log.getInstance(JRebelLicensingImpl.class);

  static final JRebelLicensingImpl INSTANCE = new JRebelLicensingImpl();

  private static final String TRIAL_URL_PROPERTY = "rebel.trial.url";
  private static final String DEFAULT_TRIAL_URL = "https://www.vendor.example/trial/register";
  private static final String NO_LICENSE = "You don't have a valid license";

  @Override
  public LicensingStatus getLicensingStatus() {
    LicensingStatus status = readStatus();
    // Watcher keeps this as the last known status, and reserveSeat and
    // isTrialFootprintDetected(false) read it back later, so a read that skips this method leaves
    // them stale.
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  private LicensingStatus readStatus() {
    // Without a server URL there is nothing to lease, so LeaseManager is not touched; a blank URL
    // covers null, empty and whitespace.
    if (StringUtils.isBlank(JRebelSettings.getServerUrl())) {
      return new LicensingStatus(null, NO_LICENSE);
    }
    // A stored offline lease wins over the server: it is made into a License and activated
    // locally, so no connection is needed.
    Lease offline = LeaseManager.getInstance().loadOfflineLease();
    License license;
    if (offline != null) {
      license = LeaseFactory.createLicense(offline);
      license.activate();
    } else {
      license = LeaseManager.getInstance().getLicense();
    }
    if (license.isValid()) {
      return new LicensingStatus(license, (String) null);
    }
    // An invalid licence is not exposed; its own error text is shown, or NO_LICENSE when it has
    // none.
    return new LicensingStatus(null, license.getErrorMessage() != null ? license.getErrorMessage() : NO_LICENSE);
  }

  @Override
  public LicensingStatus getActivationStatus() {
    try {
      int code = LeaseManager.getInstance().getPendingStatus();
      // The code's message is read by building a throwaway ActivationException; if
      // getPendingStatus throws instead, its fault string becomes the error.
      return new LicensingStatus(new ActivationStatus(code, new Licensing.ActivationException(code, null).getFaultString()));
    } catch (Licensing.ActivationException e) {
      return new LicensingStatus(null, e.getFaultString());
    }
  }

  @Override
  public LicensingStatus reserveSeat() throws Licensing.ActivationException {
    if (!LeaseManager.getInstance().reserveSeat()) {
      throw new Licensing.ActivationException(Licensing.ActivationException.LS_CONNECT_FAILURE, null);
    }
    // This is the status Watcher last recorded, not a fresh read.
    return Watcher.getLastLicensingStatus();
  }

  @Override
  public LicensingStatus activateLicenseFile(File file) {
    // Licence files are never accepted: a null or non-file path (a directory, say) gives
    // FILE_DOES_NOT_EXIST, and any existing file gives INVALID_LICENSE.
    int fault = file == null || !file.isFile() ? Licensing.ActivationException.FILE_DOES_NOT_EXIST : Licensing.ActivationException.INVALID_LICENSE;
    return new LicensingStatus(null, new Licensing.ActivationException(fault, null).getFaultString());
  }

  @Override
  public LicensingStatus activateLicenseToken(String token, String email) {
    if (token == null || !(token.startsWith("http://") || token.startsWith("https://"))) {
      return new LicensingStatus(null, new Licensing.ActivationException(Licensing.ActivationException.INVALID_KEY_STRING, null).getFaultString());
    }
    // The settings are stored before connecting, so a failed connect still leaves the new URL; a
    // blank email is stored as null.
    JRebelSettings.setLicenseServer(token, StringUtils.isBlank(email) ? null : email);
    try {
      LeaseManager.getInstance().connect();
    } catch (LicenseException e) {
      log.warn("License Server activation failed: {}", e.getMessage());
      // A seat waiting for email confirmation comes back as the cause.
      if (e.getCause() instanceof Licensing.ActivationException) {
        Licensing.ActivationException cause = (Licensing.ActivationException) e.getCause();
        return new LicensingStatus(new ActivationStatus(cause.getFaultCode(), cause.getFaultString()));
      }
      return new LicensingStatus(null, e.getMessage());
    }
    return getLicensingStatus();
  }

  /**
   * The service answers a JSON object: a positive "status" gives the activation code in "content";
   * otherwise the reply itself is the error shown (e.g. status -4 for an email already used).
   */
  @Override
  public LicensingStatus registerTrial(TrialRegistrationFormData formData) {
    try {
      // The form data's string form is appended to the URL as is, so it must produce the query
      // part.
      Response response = http().get(new Request(getTrialUrl() + formData));
      Map<String, Object> reply = ServerReply.parseJson(response.body);
      Object status = reply.get("status");
      // A non-200 reply, a missing status or one of zero or below shows the raw body; a
      // non-numeric status throws and is caught below.
      if (response.statusCode == 200 && status != null && Integer.parseInt(status.toString()) > 0) {
        return activateLicenseToken(String.valueOf(reply.get("content")), formData.getEmail());
      }
      return new LicensingStatus(null, response.body);
    } catch (Exception e) {
      log.error("Trial registration failed", e);
      return new LicensingStatus(null, "Trial registration failed: " + e.getMessage());
    }
  }

  /**
   * True when the trial service answers at all.
   */
  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      // Any HTTP status, even an error one, counts; only an exception gives false.
      return http().get(new Request(getTrialUrl())).statusCode > 0;
    } catch (Exception e) {
      log.debug("Trial service unavailable: {}", e.getMessage());
      return false;
    }
  }

  @Override
  public void goOffline(int days) throws Licensing.ActivationException {
    LeaseManager.getInstance().goOffline(days);
    // The refreshed status is discarded; the call is made only to update Watcher.
    getLicensingStatus();
  }

  @Override
  public void goOnline() throws Licensing.ActivationException {
    LeaseManager.getInstance().deleteOfflineLease();
    // With the offline lease gone, this refresh falls back to the server licence.
    getLicensingStatus();
  }

  @Override
  public boolean isTrialFootprintDetected(boolean refresh) {
    // With refresh false no server call is made; before any status is recorded this gives false.
    LicensingStatus status = refresh ? getLicensingStatus() : Watcher.getLastLicensingStatus();
    return status != null && status.isEvaluation();
  }

  @Override
  public String extractMessage(Licensing.ActivationException e) {
    return e.getFaultString();
  }

  @Override
  public String getGuid() {
    return InstallationId.getGuid();
  }

  private static String getTrialUrl() {
    return System.getProperty(TRIAL_URL_PROPERTY, DEFAULT_TRIAL_URL);
  }

  private static Http http() {
    // A new client is built on each call from the IDE's current client settings.
    return HttpProviderFactory.create(null, JRebelClientAdapter.getInstance().getClientSettings());
  }
}
