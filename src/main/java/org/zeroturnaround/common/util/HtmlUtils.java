package org.zeroturnaround.common.util;

/**
 * Pieces of the HTML bodies of notifications.
 */
public class HtmlUtils {

  /**
   * A link whose href is the command the notification runs when it is clicked.
   */
  public static String link(String command, String text) {
    return "<a href=\"" + command + "\">" + text + "</a>";
  }

  /**
   * count non-breaking spaces, e.g. to keep two links apart.
   */
  public static String whiteSpace(int count) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < count; i++) {
      result.append("&nbsp;");
    }
    return result.toString();
  }
}
