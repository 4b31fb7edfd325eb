package org.zeroturnaround.eclipse.util;

import java.io.File;

public class RelativePathUtil {

  /**
   * Path of file relative to base, e.g. conf/server.xml for base /srv and file /srv/conf/server.xml.
   */
  public static String getRelativePath(File base, File file) {
    return base.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
  }
}
