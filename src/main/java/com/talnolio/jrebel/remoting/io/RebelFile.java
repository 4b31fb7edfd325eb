package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.configuration.Dir;

/**
 * A local file together with the path it has on the remote server.
 */
public class RebelFile {

  private final Source source;
  private final String remotePath;
  private final Dir dir;

  public RebelFile(Source source, String remotePath, Dir dir) {
    this.source = source;
    this.remotePath = remotePath;
    this.dir = dir;
  }

  public Source getSource() {
    return source;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public Dir getDir() {
    return dir;
  }
}
