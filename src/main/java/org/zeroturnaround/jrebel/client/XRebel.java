package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;

/**
 * The second agent, known by its jar.
 */
public class XRebel {

  private final File jarFile;

  /** The jar is kept by its canonical path. */
  protected XRebel(File xrebelJar) throws IOException {
    this.jarFile = xrebelJar.getCanonicalFile();
  }

  public File getJarFile() {
    return jarFile;
  }
}
