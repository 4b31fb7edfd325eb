/*
 * Runs JRebel licensing commands as child processes and turns their output into UI notifications
 * or error strings. Switching offline and online passes the configuration file as rebel.properties
 * and shows the command output in a notification posted to the SWT display thread. Token, license
 * file and license server checks run the core command with -validate-license and reduce its output
 * through getErrorFromLicenseValidatorResult, where null means success. When jRebel lacks the
 * needed support, a fixed upgrade message is returned before any process is started.
 */
package org.zeroturnaround.eclipse.jrebel;

import com.talnolio.myjrebel.client.util.ByteUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.SafeExec;
import org.zeroturnaround.eclipse.jrebel.http.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public class JRebelLicensing {

  private static final String ACTIVATION_NOT_SUPPORTED = "Activation requires JRebel 5.1.2 or later. Please upgrade or switch to Embedded JRebel.";
  private static final String LICENSE_SERVER_2_NOT_SUPPORTED = "License Server 2.x requires JRebel 5.1.2 or later. Please upgrade or switch to Embedded JRebel.";

  private final JRebel jRebel;
  private final JRebelConfiguration config;
    
  public JRebelLicensing(JRebel jRebel, JRebelConfiguration config) {
    this.jRebel = jRebel;
    this.config = config;
  }
  
  public boolean isUsingLicenseServer() {
    // Any non-null server URL value counts as using a license server.
    if (config.licenseServerUrl().getValue() != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Tells JRebel to work offline.
   */
  public void goOffline() {
    try {
      final String output = jRebel.getCoreInterface().executeCoreCommand(
          new String[] { "-Drebel.properties=" + config.getConfigurationFile().getAbsolutePath() }, "-go-offline").output;
      
      // The command runs and finishes on the calling thread. Only the notification goes through
      // asyncExec, so it is created on the UI thread and this method does not wait for it.
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          NotificationManager.notify(new DynamicNotification("Work Offline", output, DynamicNotification.Level.INFO) {
            @Override
            public int getShellHeight() {
              return 160;
            }
          });
        }
      });
    } catch (IOException e) {
      RebelLog.log(e);
    }
  }

  /**
   * Tells JRebel to work online.
   */
  public void goOnline() {
    try {
      final String output = jRebel.getCoreInterface().executeCoreCommand(
          new String[] { "-Drebel.properties=" + config.getConfigurationFile().getAbsolutePath() }, "-go-online").output;
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          NotificationManager.notify(new DynamicNotification("Work Online", output, DynamicNotification.Level.INFO) {
            @Override
            public int getShellHeight() {
              // Notification shell height here is 360, against 160 for going offline.
              return 360;
            }
          });
        }
      });
    } catch (IOException e) {
      RebelLog.log(e);
    }
  }

  /**
   * 
   * @return null if no errors, human readable error message otherwise
   */
  public String validateLicenseToken(String licenseToken) {
    // Checked before decoding, so an unsupported JRebel gets the upgrade message even for a
    // malformed token.
    if (!jRebel.supportsSingleLicenseValidation()) {
      return ACTIVATION_NOT_SUPPORTED;
    }
    String error = null;
    File tempFile = null;
    try {
      // The token is base64-decoded and written to a temporary file because validation works on a
      // license file path. Any decode, write or validation exception becomes the generic
      // invalid-code message.
      byte[] licBytes = ByteUtil.base64ToBytes(licenseToken);
      tempFile = LicenseInfoHelper.saveLicenseToTempFile(licBytes);
      error = validateLicenseFile(tempFile);
    } catch (Exception e) {
      RebelLog.log(e);
      error = Messages.LicenseInfoHelper_InvalidLicenseCode;
    }
    // The temporary file is deleted whether validation succeeded or failed, whenever it was
    // created.
    if (tempFile != null) {
      try {
        tempFile.delete();
      } catch (Exception e2) {
        RebelLog.log(e2);
      }
    }
    return error;
  }
  
  public String validateLicenseServer2(String licenseServerUrl) {
    if (!jRebel.supportsLicenseServer2()) {
      return LICENSE_SERVER_2_NOT_SUPPORTED;
    }
    try {
      // The validator's output is read as its verdict, so JRebel's own stdout logging is switched
      // off.
      String[] vmArgs = new String[] {
          "-Drebel.license.url=" + licenseServerUrl,
          "-Drebel.log.stdout=false"
      };
      SafeExec.ExecResult result = jRebel.getCoreInterface().executeCoreCommand(vmArgs, "-validate-license", "license-server");
      return getErrorFromLicenseValidatorResult(result);
    } catch (Exception e) {
      RebelLog.log(e);
      // Failures such as not being able to start the process are returned as the exception message
      // instead of being thrown.
      return e.getMessage();
    }
  }
  
  /**
   * 
   * @return null if no errors, human readable error message otherwise
   */
  public String validateLicenseFile(File tempLicenseFile) {
    if (!jRebel.supportsSingleLicenseValidation()) {
      return ACTIVATION_NOT_SUPPORTED;
    }
    try {
      String[] vmArgs = new String[] {
          "-Drebel.license=" + tempLicenseFile.getAbsolutePath(),
          "-Drebel.log.stdout=false"
      };
      SafeExec.ExecResult result = jRebel.getCoreInterface().executeCoreCommand(vmArgs, "-validate-license", "license-file");
      return getErrorFromLicenseValidatorResult(result);
    } catch (Exception e) {
      RebelLog.log(e);
      return e.getMessage();
    }
  }
  
  /**
   * Trimmed stderr wins whenever it is non-empty; otherwise trimmed stdout is used. Output of
   * exactly "SUCCESS" yields null. Any other output is logged in full, but only its first line is
   * returned, with a leading "ERROR: " stripped or else "Error in License Validator: " put in
   * front. For example, stdout "ERROR: expired\ndetails" logs "expired\ndetails" and returns
   * "expired". Empty output on both streams returns just "Error in License Validator: ".
   */
  private String getErrorFromLicenseValidatorResult(SafeExec.ExecResult result) {
    String stdOut = result.output.trim();
    String stdErr = result.errorOutput.trim();
    String error = stdOut;
    if (stdErr.length() > 0) {
      error = stdErr;
    }
    if (error == null) {
      return "No output from License Validator.";
    }
    if ("SUCCESS".equals(error)) {
      return null;
    }
    String shortError = error.split("\n")[0];
    if (error.startsWith("ERROR: ")) {
      error = error.substring("ERROR: ".length());
      shortError = shortError.substring("ERROR: ".length());
    } else {
      error = "Error in License Validator: " + error;
      shortError = "Error in License Validator: " + shortError;
    }
    RebelLog.error(error);
    return shortError;
  }

}
