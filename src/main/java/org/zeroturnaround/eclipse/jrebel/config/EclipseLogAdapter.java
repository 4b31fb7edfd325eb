/*
 * Forwards throwables reported through the client logging interface to RebelLog.log.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.jrebel.client.spi.HostLogAdapter;

public class EclipseLogAdapter implements HostLogAdapter {

  public void log(Throwable e) {
    RebelLog.log(e);
  }

}
