/*
 * Turns the integer build-kind constants of Eclipse's IncrementalProjectBuilder into their
 * constant names as readable strings, through one stateless static method.
 */
package org.zeroturnaround.eclipse.util;

import org.eclipse.core.resources.IncrementalProjectBuilder;

public final class EclipseConstantsStringifier {

  /**
   * For {@link IncrementalProjectBuilder} constant values
   */
  public static String getIncrementalProjectBuilderKind(int kind) {
    switch (kind) {
      case IncrementalProjectBuilder.FULL_BUILD:
        return "FULL_BUILD";
      case IncrementalProjectBuilder.INCREMENTAL_BUILD:
        return "INCREMENTAL_BUILD";
      case IncrementalProjectBuilder.AUTO_BUILD:
        return "AUTO_BUILD";
      case IncrementalProjectBuilder.CLEAN_BUILD:
        return "CLEAN_BUILD";
      default:
        // Any other value, such as 99, gives "Unmapped 99" instead of throwing, so callers always
        // get a non-null string.
        return "Unmapped " + kind;
    }
  }

}
