package org.zeroturnaround.common.util;

/**
 * Puts users into test groups by a stable hash of their id and the test name, so a user stays in
 * the same group across restarts and different tests split users independently.
 */
public class ABTestUtil {

  /**
   * True for about percent out of every hundred ids; false for a null id.
   */
  public static boolean isMatch(int percent, String id, String testName) {
    if (id == null) {
      return false;
    }
    return Math.floorMod((testName + ":" + id).hashCode(), 100) < percent;
  }
}
