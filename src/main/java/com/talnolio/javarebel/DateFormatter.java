package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Formats timestamps for the licensing log; a missing one is shown as "never".
 */
final class DateFormatter {

  static String format(Calendar cal) {
    return cal == null ? "never" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(cal.getTime());
  }
}
