/*
 * Holds the localized texts for the configuration save queue; NLS fills both public static fields
 * from the named bundle, matching field names to keys, when the class loads.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import org.eclipse.osgi.util.NLS;

public class  Messages extends NLS {
  
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.jrebel.config.messages";

  public static String ConfigurationSaveQueue_JobName;
  public static String ConfigurationSaveQueue_TaskName;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }
}
