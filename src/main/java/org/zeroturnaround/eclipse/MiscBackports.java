package org.zeroturnaround.eclipse;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class MiscBackports {

  /**
   * Computes and returns the result of making this path relative to
   * the given base path.
   * <p>
   * The leading segments this path shares with the base path are removed
   * and the device of the result is cleared. If the two paths are on
   * different devices, this path is returned unchanged.
   * </p>
   *
   * @param thisPath the path to make relative
   * @param base the base path
   * @return the relative path
   */
  public static IPath makeRelativeTo(IPath thisPath, IPath base) {
    // the paths must be on the same device
    if (thisPath.getDevice() != base.getDevice())
      if (thisPath.getDevice() == null || !thisPath.getDevice().equalsIgnoreCase(base.getDevice()))
        return thisPath;
    // count how many segments match
    int common = thisPath.matchingFirstSegments(base);
    // Example: /a/b/c against base /a/b/d shares 2 segments and gives ../c. Each segment of the base
    // beyond the shared ones adds a parent reference to the result.
    IPath result = thisPath.removeFirstSegments(common);
    int extra = base.segmentCount() - common;
    if (extra > 0) {
      StringBuilder parents = new StringBuilder();
      for (int i = 0; i < extra; i++)
        parents.append("../");
      result = new Path(parents.toString()).append(result.makeRelative());
    }
    // result now holds the unique trailing segments from the other path
    result = result.setDevice(null);
    return result;
  }

}
