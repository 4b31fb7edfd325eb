/*
 * Offers a static register hook with an empty body, alongside a logger scoped to this class.
 */
package org.zeroturnaround.eclipse.devtoolbar;

import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseCommandLineURLHandler {

  private static final Log log = Log.getInstance(EclipseCommandLineURLHandler.class);

  public static void register() {
  }
}
