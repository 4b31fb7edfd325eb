package org.zeroturnaround.common.args;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.eclipse.launch.ShortFilenameUtil;

/**
 * ArgFormatter formats parameter values depending on it's nature.
 * If it's a path containing spaces it can be quoted
 * or replaced with 8.3 name.
 */
public class ArgFormatter {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ArgFormatter.class);

  /**
   * ID leaves text unchanged, QUOTED adds quotes, and SHORT_FILE_NAMES swaps in 8.3 names on
   * Windows.
   */
  public static final ArgFormatter ID = new ArgFormatter(false, false);
  public static final ArgFormatter QUOTED = new ArgFormatter(false, true);
  public static final ArgFormatter SHORT_FILE_NAMES = new ArgFormatter(true, false);


  private final boolean useWindowsShortNames; // on windows environments, use 8.3 file names without spaces

  private final boolean useQuotes; // quote paths with quotes

  private ArgFormatter(boolean useWindowsShortNames, boolean useQuotes) {
    this.useWindowsShortNames = useWindowsShortNames;
    this.useQuotes = useQuotes;
  }

  public String formatValue(String value) {
    // Values are quoted only when they contain a space, with inner quotes escaped: a "b becomes "a
    // \"b".
    if (useQuotes && value.contains(" ")) {
      String quotedValue = "\"" + value.replace("\"", "\\\"") + "\"";
      log.debug("ArgFormatter.formatValue: [" + value + "] -> [" + quotedValue + "]");
      return quotedValue;
    }
    return value;
  }

  public String formatPath(String path) {
    // Unlike formatValue, QUOTED always quotes a path, even one without spaces. For example,
    // C:\Program Files\ becomes "C:\Program Files".
    if (useWindowsShortNames) {
      path = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(path);
    } else if (useQuotes) {
      // quotes after backslashes escape it and fail javaagent argument detection later.
      // Let's make sure we don't have it.
      // We don't need trailing backslashes anyway.
      String before = path;
      while (path != null && path.endsWith("\\")) {
        path = path.substring(0, path.length()-1);
      }

      path = "\"" + path + "\"";
      log.debug("ArgFormatter.formatPath w quotes: [" + before + "] -> [" + path + "]");
    }

    return path;
  }

  @Override
  public String toString() {
    return "ArgFormatter (useWindowsShortNames=" + useWindowsShortNames + ",useQuotes=" + useQuotes + ')';
  }

}
