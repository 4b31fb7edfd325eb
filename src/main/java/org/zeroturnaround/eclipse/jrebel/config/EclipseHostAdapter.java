/*
 * Connects Eclipse to the client SPI by supplying a log adapter and passing configuration saves to
 * ConfigurationSaveQueue instead of writing them directly.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import org.zeroturnaround.jrebel.client.spi.HostAdapter;
import org.zeroturnaround.jrebel.client.spi.HostLogAdapter;

public class EclipseHostAdapter implements HostAdapter {

  /**
   * Created once per adapter, so every getLog call on that adapter returns the same instance.
   */
  private final HostLogAdapter log = new EclipseLogAdapter();

  public HostLogAdapter getLog() {
    return log;
  }

  /**
   * Only queues the configuration; ConfigurationSaveQueue does the saving.
   */
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    ConfigurationSaveQueue.save(config);
  }
}
