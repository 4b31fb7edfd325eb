/*
 * Turns a workspace location or project name into a short tag made of the last six or fewer hex
 * digits of the string's hashCode.
 */
package org.zeroturnaround.eclipse.util;

import java.io.File;

import org.eclipse.core.resources.IProject;

public class EclipseMetricsUtil {

  public static String getWorkspaceLocationHash() {
    File root = EclipseUtil.getWorkspaceRoot();
    return getHash(root.getPath());
  }

  public static String getNameHash(IProject project) {
    return getHash(project.getName());
  }

  public static String getHash(String string) {
    String hexString = Integer.toHexString(string.hashCode());
    // For example, a hash of 0x1a2b3c4d gives "2b3c4d", while 0xff gives "ff".
    return hexString.substring(Math.max(0, hexString.length() - 6), hexString.length());
  }

}
