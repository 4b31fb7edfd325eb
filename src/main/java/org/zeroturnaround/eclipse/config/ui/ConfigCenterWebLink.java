/*
 * Holds a shared manual link constant used by the configuration pages.
 */
package org.zeroturnaround.eclipse.config.ui;

public class ConfigCenterWebLink {

  public static final String REMOTING_MANUAL = "https://manuals.product.example/jrebel/remoteserver/eclipse.html?source=eclipse-config";

}
