/*
 * Finds the current OS user's login name from the user.name system property and their real name by
 * running a platform command: finger on Mac, net user on Windows, getent passwd on Linux. The full
 * name is then split into first and last names. All detection happens once, in the constructor,
 * and getCached keeps that one instance for reuse. setFullName always re-splits the name, so the
 * first and last names stay in step with the full name. A failed command, a non-zero exit or
 * unmatched output gives a null full name, which leaves both parts null.
 */
package org.zeroturnaround.common;

import org.zeroturnaround.eclipse.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class OsUser {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(OsUser.class);

  /**
   * Created on the first getCached call and never reset, so later changes to the OS account are
   * not seen.
   */
  private static OsUser cachedInstance = null;
  private String userName;
  private String fullName;
  private String firstName;
  private String lastName;

  /**
   * Synchronized so that concurrent first calls build only one instance and run the external
   * commands only once.
   */
  public synchronized static OsUser getCached() {
    if (cachedInstance == null) {
      cachedInstance = new OsUser();
    }
    return cachedInstance;
  }

  OsUser() {
    userName = System.getProperty("user.name");
    setFullName(detectUserRealName());
  }

  public String getUserName() {
    return userName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  void setFullName(String fullName) {
    this.fullName = fullName;
    splitUserFullName();
  }

  /**
   * A blank result from any platform branch is turned into null, so callers only need a null
   * check.
   */
  String detectUserRealName() {
    String fullName;
    if (isMac()) {
      fullName = detectUserFullNameOnMac();
    } else if (isWindows()) {
      fullName = detectUserFullNameOnWindows();
    } else if (isLinux()) {
      fullName = detectUserFullNameOnLinux();
    } else {
      fullName = null;
    }
    if (fullName != null) {
      fullName = fullName.trim();
      if (fullName.isEmpty()) {
        fullName = null;
      }
    }
    return fullName;
  }

  boolean isMac() {
    return EnvironmentUtil.isMac();
  }

  boolean isWindows() {
    return EnvironmentUtil.isWindows();
  }

  boolean isLinux() {
    return EnvironmentUtil.isLinux();
  }

  /**
   * Returns trimmed stdout only when the exit code is 0. Any exception is logged and also becomes
   * null.
   */
  String stdoutOf(String ... commandAndArgs) {
    try {
      SafeExec.ExecResult result = SafeExec.execute(commandAndArgs);
      if (result.exitCode != 0) {
        return null;
      }
      return result.output.trim();
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  private String detectUserFullNameOnMac() {
    String output = stdoutOf("finger", getUserName());
    log.debug("stdout[" + output + "]");
    if (output != null) {
      final String namePrefix = "Name: ";
      // Looks for a line that holds both "Login: " and "Name: ", and takes the text after the last
      // "Name: ". For example, "Login: u1   Name: A B" gives "A B".
      for (String line : output.split("\\n+")) {
        line = line.trim();
        if (line.contains("Login: ") && line.contains(namePrefix)) {
          int nameStart = line.lastIndexOf(namePrefix);
          if (nameStart != -1) {
            final String fingerName = line.substring(nameStart+namePrefix.length());
            if (!fingerName.trim().isEmpty()) {
              return fingerName.trim();
            }
          }
        }
      }
    }
    return null;
  }

  private String detectUserFullNameOnWindows() {
    String output = stdoutOf("net", "user", "\"" + getUserName() + "\"");
    log.debug("stdout[" + output + "]");
    if (output != null) {
      final String namePrefix = "Full Name";
      // Skips a "Full Name" line whose value is empty or contains '?', and keeps scanning later
      // lines.
      for (String line : output.split("[\\r\\n]+")) {
        line = line.trim();
        if (line.startsWith(namePrefix)) {
          int nameStart = line.indexOf(namePrefix);
          if (nameStart != -1) {
            String fullName = line.substring(nameStart+namePrefix.length());
            fullName = fullName.trim();
            if (fullName.isEmpty() || fullName.contains("?")) {
              continue;
            }
            return fullName;
          }
        }
      }
    }
    return null;
  }

  private String detectUserFullNameOnLinux() {
    String output = stdoutOf("getent", "passwd", getUserName());
    log.debug("stdout[" + output + "]");
    if (output != null) {
      // A passwd entry has colon-separated fields, and the name is the fifth field with everything
      // from its first comma dropped. For example, "u1:x:1000:1000:A B,Room 1,,:/home/u1:/bin/sh"
      // gives "A B".
      String[] tokens = output.split(":");
      if (tokens.length >=5) {
        String fullName = tokens[4].trim();
        if (fullName.contains(",")) {
          fullName = fullName.substring(0, fullName.indexOf(','));
        }
        if (!fullName.isEmpty()) {
          return fullName;
        }
      }
    }
    return null;
  }

  /**
   * The last whitespace-separated token becomes lastName, and all earlier tokens, joined by single
   * spaces, become firstName. For example, "A B C" gives first "A B" and last "C", and a single
   * token sets only firstName.
   */
  protected void splitUserFullName() {
    firstName = null;
    lastName = null;
    if (fullName != null && !fullName.trim().isEmpty()) {
      String[] tokens = fullName.split("\\s+");
      if (tokens.length == 1) {
        firstName = tokens[0];
      } else if (tokens.length > 1) {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < tokens.length; i++) {
          String token = tokens[i];
          if (i == tokens.length-1) {
            lastName = token;
          } else {
            sb.append(" ").append(token);
          }
        }
        firstName = sb.toString().trim();
      }
    }
  }


}
