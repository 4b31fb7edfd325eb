package org.zeroturnaround.jrebel.ide.common.utils;

public class SystemUtils {

  /**
   * The name with every character but letters, digits, '.', '-' and '_' replaced by '_', so it
   * can be a file name and a URL path segment, e.g. "my app (1)" gives "my_app__1_".
   */
  public static String ensurePathAndURLSafeName(String name) {
    return name.replaceAll("[^A-Za-z0-9._-]", "_");
  }
}
