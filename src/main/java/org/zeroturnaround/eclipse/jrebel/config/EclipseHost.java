/*
 * Installs an EclipseHostAdapter as the client host's static adapter when init is called.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import org.zeroturnaround.jrebel.client.spi.JRebelClientHost;

public class EclipseHost extends JRebelClientHost {

  public EclipseHost() {
  }

  public static void init() {
    adapter = new EclipseHostAdapter();
  }
}
