package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * A directory or jar that a rebel.xml maps into the application.
 */
public class RebelSource {

  private final File file;

  private final boolean jar;

  public RebelSource(File file, boolean jar) {
    this.file = file;
    this.jar = jar;
  }

  public boolean isDir() {
    return !jar;
  }

  public boolean isJar() {
    return jar;
  }

  /**
   * The directory, or the jar file of a jar source.
   */
  public File getDir() {
    return file;
  }
}
