package org.zeroturnaround.jrebel.ide.common.utils;

import java.time.Year;

public class BuildInfoUtil {

  /**
   * Copyright line for the About section. A version that starts with a year (e.g. "2024.4.1")
   * dates it; otherwise the current year does.
   */
  public static String getCopyrightLabelString(String version) {
    String year = version != null && version.matches("20\\d\\d\\b.*") ? version.substring(0, 4) : Year.now().toString();
    return "Copyright \u00a9 " + year + ". All rights reserved.";
  }
}
