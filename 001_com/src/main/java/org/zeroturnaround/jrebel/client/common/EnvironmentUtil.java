package org.zeroturnaround.jrebel.client.common;

/**
 * The operating system this JVM runs on, from the os.name system property.
 */
public class EnvironmentUtil {

  public static String getOsName() {
    return System.getProperty("os.name", "");
  }

  public static boolean isMac() {
    return getOsName().toLowerCase().startsWith("mac");
  }

  public static boolean isWindows() {
    return getOsName().toLowerCase().startsWith("windows");
  }

  public static boolean isLinux() {
    return getOsName().toLowerCase().startsWith("linux");
  }
}
