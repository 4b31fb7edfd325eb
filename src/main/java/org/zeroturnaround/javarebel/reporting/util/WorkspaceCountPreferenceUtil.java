/*
 * Converts between the workspaces preference text and an ordered map of hash to last-used time.
 * Parsing followed by converting gives the same entries back, without the broken ones.
 */
package org.zeroturnaround.javarebel.reporting.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The workspaces preference: "hash:lastUsedMillis" entries separated by commas.
 */
public class WorkspaceCountPreferenceUtil {

  /**
   * A new mutable map; broken entries are skipped.
   */
  public static Map<String, Long> parseWorkspacesLastUsed(String value) {
    Map<String, Long> result = new LinkedHashMap<String, Long>();
    if (value == null) {
      return result;
    }
    for (String entry : value.split(",")) {
      // The last colon splits the entry, so a hash holding ':' stays whole. colon > 0 rejects
      // entries with no colon or an empty hash.
      int colon = entry.lastIndexOf(':');
      if (colon > 0) {
        try {
          // For a repeated hash, the later entry wins.
          result.put(entry.substring(0, colon).trim(), Long.parseLong(entry.substring(colon + 1).trim()));
        } catch (NumberFormatException e) {
          // skip
        }
      }
    }
    return result;
  }

  public static String convertWorkspacesLastUsedToString(Map<String, Long> workspacesLastUsed) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Long> e : workspacesLastUsed.entrySet()) {
      // A comma goes only between entries; an empty map gives "".
      sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
    }
    return sb.toString();
  }
}
