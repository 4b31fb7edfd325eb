package org.zeroturnaround.jrebel.ide.common.support;

import com.talnolio.licensing.LicensingLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What the support form shows and how it sends: the limits of its fields, the comment and email
 * kept between openings, the licence's email (when it has a valid one the form asks for none) and
 * the log files offered for attaching.
 */
public abstract class SupportFormInfoProvider {

  static final int MAX_COMMENT_LENGTH = 5000;
  static final int MAX_EMAIL_LENGTH = 254;

  private static final String PREF_COMMENT = "ide.support.comment";
  private static final String PREF_EMAIL = "ide.support.email";

  public abstract void sendSupportTicket(SupportFormData supportFormData);

  public abstract String getTooltipHowToChangeLogLevel();

  /** The name of the IDE's debugger log in the user's rebel folder. */
  protected abstract String getIdeDebuggerLogName();

  /** Null clears it. */
  public static void storeComment(String comment) {
    pref(PREF_COMMENT).setValue(comment);
  }

  public static void storeEmail(String email) {
    pref(PREF_EMAIL).setValue(email);
  }

  public String getCommentText() {
    return StringUtils.defaultString(pref(PREF_COMMENT).getValue());
  }

  /**
   * The licence's email when it has one, else the one last typed, else "".
   */
  public String getEmail() {
    String licenseEmail = getLicenseEmail();
    return licenseEmail != null ? licenseEmail : StringUtils.defaultString(pref(PREF_EMAIL).getValue());
  }

  public boolean isLicenseEmailAvailable() {
    return getLicenseEmail() != null;
  }

  public int getMaxCommentLength() {
    return MAX_COMMENT_LENGTH;
  }

  public int getMaxEmailLength() {
    return MAX_EMAIL_LENGTH;
  }

  public String getCurrentJRebelLogLevel() {
    return JRebelConfiguration.getDefault().logLevel().getValueOrDefault().getNameForUI();
  }

  /**
   * The agent log, the licensing log and the IDE debugger log, those that exist.
   */
  public File[] getLogFiles() {
    File home = JRebelCommon.getUserHomeDir();
    List<File> files = new ArrayList<File>();
    for (File file : new File[] { JRebelConfiguration.getDefault().logFile().getValueOrDefault(),
        new File(home, LicensingLog.JREBEL_LICENSING_LOG_FILENAME), new File(home, getIdeDebuggerLogName()) }) {
      if (file != null && file.isFile() && !files.contains(file)) {
        files.add(file);
      }
    }
    return files.toArray(new File[0]);
  }

  /** E.g. "2 MB". */
  public String getHumanReadableSize(File file) {
    return FileUtils.byteCountToDisplaySize(file.length());
  }

  private static String getLicenseEmail() {
    Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
    String email = info == null ? null : StringUtils.trimToNull(info.getEMail());
    return email != null && email.length() <= MAX_EMAIL_LENGTH && EmailValidator.getInstance().isValid(email) ? email : null;
  }

  private static StringPreference pref(String key) {
    return PreferencesWrapper.getInstance().getStringPref(key, null);
  }
}
