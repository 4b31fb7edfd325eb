/*
 * Holds a file's absolute path, resolving a relative file against a base directory, and opens the
 * file for reading.
 */
package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A plain file; a relative file is taken relative to the base directory.
 */
public class FileSource implements Source {

  private final File file;

  public FileSource(File baseDir, File file) {
    // Example: base /p and file src/A.java give /p/src/A.java; with a null base, a relative file
    // is taken from the working directory.
    this.file = (file.isAbsolute() || baseDir == null ? file : new File(baseDir, file.getPath())).getAbsoluteFile();
  }

  public String getPath() {
    return file.getPath();
  }

  public boolean exists() {
    // Directories and missing paths both count as not existing.
    return file.isFile();
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  @Override
  public String toString() {
    return file.getPath();
  }
}
