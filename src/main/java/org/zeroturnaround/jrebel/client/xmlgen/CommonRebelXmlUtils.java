package org.zeroturnaround.jrebel.client.xmlgen;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Path helpers for rebel.xml generation shared by the IDE plugins.
 */
public class CommonRebelXmlUtils {

  /**
   * Makes a path portable between machines: a path under root becomes "${projectName.root}/"
   * followed by its part below root, e.g. /ws/app/target/classes with root /ws/app and name app
   * gives ${app.root}/target/classes. A relative path is first resolved against base; a path
   * outside root is returned absolute. Separators are always '/'.
   */
  public static String getPortablePath(String path, Path base, Path root, String projectName) {
    Path absolute = base.resolve(Paths.get(path)).normalize();
    Path normalizedRoot = root.normalize();
    if (!absolute.startsWith(normalizedRoot)) {
      return absolute.toString().replace('\\', '/');
    }
    String relative = normalizedRoot.relativize(absolute).toString().replace('\\', '/');
    return "${" + projectName + ".root}" + (relative.isEmpty() ? "" : "/" + relative);
  }
}
