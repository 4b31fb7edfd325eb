package org.zeroturnaround.jrebel.client.spi;

/**
 * Where the client library reports its errors in the host IDE.
 */
public interface HostLogAdapter {

  void log(Throwable e);
}
