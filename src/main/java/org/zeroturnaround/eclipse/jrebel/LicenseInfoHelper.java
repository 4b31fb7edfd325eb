/*
 * Runs the JRebel core through its command interface to check the license, print license details
 * and print usage statistics, and saves a base64 license code to disk. Each core call gets system
 * properties that point it at the plugin metadata directory and the active configuration file.
 * checkLicense reads the core's answers from two files in the metadata directory, while the info
 * and statistics methods use the captured command output. saveLicenseToUserHome decodes the code
 * and guides the user through overwrite, save-as and cannot-save dialogs. It then writes the bytes
 * and records any non-default location in the configuration.
 */
package org.zeroturnaround.eclipse.jrebel;

import com.talnolio.myjrebel.client.util.ByteUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.dialog.LicenseCannotBeSavedDialog;
import org.zeroturnaround.eclipse.dialog.LicenseExistsDialog;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public class LicenseInfoHelper {

  /**
   * The core writes the failure reason and the days left to two files, and only the first line of
   * each is read. A reason wins over the day count, and null is returned when neither file gave a
   * value or any step threw.
   */
  public static Either<String, Integer> checkLicense() {
    String exitReason = null;
    Integer expDays = null;
    JRebel jrebel = JRebel.getDefault();

    try {
      File exitReasonFile = new File(jrebel.getMetadataDir(), "licenseerror.txt");
      File expirationFile = new File(jrebel.getMetadataDir(), "licenseexpiration.txt");

      String[] vmArgs = new String[] {
          "-Drebel.metadata.path=" + jrebel.getMetadataDir(),
          "-Drebel.properties=" + JRebelConfiguration.getDefault().getConfigurationFile().getAbsolutePath()
      };

      jrebel.getCoreInterface()
            .executeCoreCommand(vmArgs, "-license", exitReasonFile.getAbsolutePath(), expirationFile.getAbsolutePath());

      if (exitReasonFile.exists()) {
        BufferedReader reader = new BufferedReader(new FileReader(exitReasonFile));
        String reason = reader.readLine();
        reader.close();
        if (reason != null && reason.length() > 0) {
          exitReason = reason;
        }
        // Each result file is deleted after reading, so the next check cannot pick up a stale
        // answer.
        exitReasonFile.delete();
      }

      if (expirationFile.exists()) {
        BufferedReader reader = new BufferedReader(new FileReader(expirationFile));
        String reason = reader.readLine();
        try {
          // A missing or non-numeric first line leaves expDays null.
          expDays = Integer.parseInt(reason);
        }
        catch (Exception e) {
        }
        reader.close();
        expirationFile.delete();
      }
    }
    catch (Exception e) {
      // any error means that the check failed
    }
    if (exitReason != null) {
      return Either.left(exitReason);
    }
    else if (expDays != null) {
      return Either.right(expDays);
    }

    return null;
  }

  public static String getLicenseInfo() throws IOException {
    if (!JRebel.isConfigured()) {
      return Messages.LicenseInfoHelper_PleaseConfigureJRebel;
    }
    JRebel jrebel = JRebel.getDefault();
    return getLicenseInfoWithoutStats(jrebel) + "\n" + getStats(jrebel);
  }

  public static String getLicenseInfoWithoutStats(JRebel jrebel) throws IOException {
    if (!JRebel.isConfigured()) {
      return Messages.LicenseInfoHelper_PleaseConfigureJRebel;
    }

    String[] vmArgs = new String[] {
        "-Drebel.metadata.path=" + jrebel.getMetadataDir(),
        "-Drebel.log.stdout=" + "true",
        "-Drebel.properties=" + JRebelConfiguration.getDefault().getConfigurationFile().getAbsolutePath(),
        "-Drebel.stats=" + "false"};

    // Statistics are switched off here, so the output holds only the license text.
    return jrebel.getCoreInterface().executeCoreCommand(vmArgs, "-license").output;
  }

  public static String getStats(JRebel jrebel) throws IOException {
    if (!JRebel.isConfigured()) {
      return Messages.LicenseInfoHelper_PleaseConfigureJRebel;
    }

    if (!jrebel.hasStatisticsOption()) {
      return Messages.LicenseInfoHelper_UpgradeToSeeStats;
    }

    String[] vmArgs = new String[] {
        "-Drebel.log.stdout=" + "true",
        "-Drebel.stats=" + "true",
        "-Drebel.properties=" + JRebelConfiguration.getDefault().getConfigurationFile().getAbsolutePath()
    };

    String statsRaw = jrebel.getCoreInterface().executeCoreCommand(vmArgs, "-statistics").output;

    // Massage text.
    statsRaw = statsRaw.replaceAll("prevented\\s+at least", "prevented at least");

    return statsRaw.trim();
  }

  public static File saveLicenseToTempFile(byte[] licenseData) throws IOException {
    // The empty suffix gives a name with no extension under the system temp directory.
    File tempFile = File.createTempFile("jr_lc", "");
    writeFile(licenseData, tempFile);
    return tempFile;
  }

  private static void writeFile(byte[] licenseData, File licFile) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(licFile);
      fos.write(licenseData);
    }
    finally {
      if (fos != null) {
        try {
          // Errors from close are swallowed, so only open and write failures reach the caller.
          fos.close();
        }
        catch (Exception e) {
        }
      }
    }
  }

  // null - cancel or some other error
  public static File saveLicenseToUserHome(Shell shell, String licenseCode) throws IOException {
    // The file always lands at jrebel.lic in the user home unless the user picks another path
    // through a save-as dialog.
    File homeDir = JRebel.getUserHomeDir();
    File defaultLicFile = new File(homeDir, "jrebel.lic");
    File licFile = defaultLicFile;

    byte[] licenseData;
    try {
      // Input that is not base64 returns null before any dialog is shown.
      licenseData = ByteUtil.base64ToBytes(licenseCode);
    }
    catch (Exception e) {
      // not base64, cannot save
      return null;
    }

    boolean writable = true;
    try {
      if (licFile.isFile()) {
        LicenseExistsDialog dialog = new LicenseExistsDialog(shell, licFile);
        int result = dialog.open();

        // OK means overwrite: a failed delete marks the target unwritable, which leads to the
        // cannot-be-saved dialog below. Button result 1 opens save-as, and anything else cancels.
        if (result == IDialogConstants.OK_ID) {
          writable = licFile.delete();
        }
        else if (result == 1) {
          // save under another name
          licFile = saveAs(shell, licFile);
          if (licFile == null)
            return null;
        }
        else {
          // cancel
          return null;
        }
      }
    }
    catch (Exception e) {
      // A failure from a dialog or the delete sends the flow to the cannot-be-saved dialog.
      writable = false;
    }

    try {
      // createNewFile returns false when the file already exists, so a save-as choice of an
      // existing file also opens the cannot-be-saved dialog.
      writable = writable && licFile.createNewFile();

      if (!writable) {
        LicenseCannotBeSavedDialog saveDialog = new LicenseCannotBeSavedDialog(shell, licFile);
        int result = saveDialog.open();
        if (result == IDialogConstants.OK_ID) {
          licFile = saveAs(shell, licFile);
          if (licFile == null)
            return null;
        }
        else {
          // cancel
          return null;
        }
      }

      // A path picked in that dialog's save-as is written without another existence check.
      writeFile(licenseData, licFile);

      // The default home location clears the configured license file, and any other path is stored
      // in the configuration.
      if (!licFile.equals(defaultLicFile)) {
        JRebelConfiguration.getDefault().licenseFile().setValue(licFile);
      }
      else {
        JRebelConfiguration.getDefault().licenseFile().setValue(null);
      }

      return licFile;
    }
    catch (Exception e) {
      return null;
    }
  }

  private static File saveAs(Shell shell, File licFile) {
    // Opens in the proposed file's folder with its name prefilled and a *.lic filter, and returns
    // null when the user cancels.
    FileDialog fd = new FileDialog(shell, SWT.SAVE);
    fd.setText(Messages.LicenseInfoHelper_SaveLicenseFile);
    fd.setFilterPath(licFile.getParentFile().getAbsolutePath());
    fd.setFileName(licFile.getName());
    fd.setFilterNames(new String[]{Messages.LicenseInfoHelper_JRebelLicenseFile});
    fd.setFilterExtensions(new String[]{"*.lic"});
    String result = fd.open();
    if (result != null) {
      return new File(result);
    }
    else {
      return null;
    }
  }
}
