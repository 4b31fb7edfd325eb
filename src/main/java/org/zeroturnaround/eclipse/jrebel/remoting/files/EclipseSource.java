/*
 * Adapts a workspace file to the Source interface, resolving its file-system location afresh on
 * every call for path, existence or contents.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.files;

import com.talnolio.jrebel.remoting.io.Source;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;

/**
 * A workspace file as a synchronization source, read from its location on disk.
 */
public class EclipseSource implements Source {

  private final IFile file;

  public EclipseSource(IFile file) {
    this.file = file;
  }

  @Override
  public String getPath() {
    return file.getLocation().toFile().getAbsolutePath();
  }

  @Override
  public boolean exists() {
    // Uses isFile, so a folder at that location counts as missing.
    return file.getLocation().toFile().isFile();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // The caller must close the returned stream.
    return new FileInputStream(file.getLocation().toFile());
  }
}
