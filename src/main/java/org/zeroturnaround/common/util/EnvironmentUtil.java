package org.zeroturnaround.common.util;

import java.util.Locale;

/**
 * The operating system this IDE runs on, from the os.name system property.
 */
public class EnvironmentUtil {

  private static final String OS_NAME = System.getProperty("os.name", "");

  public static String getOsName() {
    return OS_NAME;
  }

  public static boolean isWindows() {
    return OS_NAME.toLowerCase(Locale.ENGLISH).startsWith("windows");
  }

  public static boolean isMac() {
    return OS_NAME.toLowerCase(Locale.ENGLISH).startsWith("mac");
  }

  public static boolean isLinux() {
    return OS_NAME.toLowerCase(Locale.ENGLISH).startsWith("linux");
  }
}
