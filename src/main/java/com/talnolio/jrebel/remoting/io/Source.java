package com.talnolio.jrebel.remoting.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A local file that can be synchronized.
 */
public interface Source {

  /**
   * Absolute path in the local file system.
   */
  String getPath();

  boolean exists();

  InputStream getInputStream() throws IOException;
}
