package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

/**
 * The services the host IDE gives the client library.
 */
public interface HostAdapter {

  HostLogAdapter getLog();

  void asyncSaveConfiguration(JRebelConfiguration config);
}
