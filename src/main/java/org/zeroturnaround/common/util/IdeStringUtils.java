package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdeStringUtils {

  private static final String ELLIPSIS = "...";
  private static final int DEFAULT_MAX_LENGTH = 60;

  public static String ellipsify(String text) {
    return ellipsify(text, DEFAULT_MAX_LENGTH);
  }

  /**
   * Cuts text longer than maxLength to maxLength characters, the last three being "...".
   */
  public static String ellipsify(String text, int maxLength) {
    if (text == null || text.length() <= maxLength) {
      return text;
    }
    return text.substring(0, Math.max(0, maxLength - ELLIPSIS.length())) + ELLIPSIS;
  }

  /**
   * The absolute path of file, shortened to maxLength by putting "..." in the middle while keeping
   * the file name, e.g. /home/user/.../jrebel.lic.
   */
  public static String shortenFilePath(File file, int maxLength) {
    String path = file.getAbsolutePath();
    if (path.length() <= maxLength) {
      return path;
    }
    String tail = File.separator + file.getName();
    int headLength = maxLength - ELLIPSIS.length() - tail.length();
    if (headLength <= 0) {
      return ELLIPSIS + path.substring(path.length() - Math.max(0, maxLength - ELLIPSIS.length()));
    }
    return path.substring(0, headLength) + ELLIPSIS + tail;
  }

  /**
   * When text is a JSON object holding a string field of that name, e.g. {"content":"Seat taken"},
   * returns the field's value; otherwise the text itself.
   */
  public static String extractJSONFieldIfDetected(String field, String text) {
    if (text == null || !text.trim().startsWith("{")) {
      return text;
    }
    Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
    if (!m.find()) {
      return text;
    }
    return m.group(1).replace("\\n", "\n").replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
  }

  /**
   * The value written after "name =" in a Groovy config file such as grails BuildConfig.groovy, as
   * it stands (quotes kept), or null when the file doesn't set it.
   */
  public static String extractSingleStringGroovyParameterValue(File file, String name) throws IOException {
    Pattern p = Pattern.compile("^\\s*" + Pattern.quote(name) + "\\s*=\\s*(.*?)\\s*;?\\s*$");
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      Matcher m = p.matcher(line);
      if (m.matches()) {
        return m.group(1);
      }
    }
    return null;
  }

  /**
   * Strips one pair of enclosing single or double quotes; other text, and null, are returned as is.
   */
  public static String unquoteString(String text) {
    if (text != null && text.length() >= 2) {
      char first = text.charAt(0);
      if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
        return text.substring(1, text.length() - 1);
      }
    }
    return text;
  }
}
