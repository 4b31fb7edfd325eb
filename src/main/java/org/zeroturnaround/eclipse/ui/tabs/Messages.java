package org.zeroturnaround.eclipse.ui.tabs;

import org.eclipse.osgi.util.NLS;

/**
 * Utility class that holds the constants needed to access strings
 * from the messages resource.
 */
public class Messages extends NLS {
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.ui.tabs.messages";

  /**
   * Field names must match keys in the messages bundle. NLS fills them in the static initializer.
   */
  public static String JRebelTab_TabName;
  public static String JRebelTab_EnableJRebelAgentButton;
  public static String JRebelTab_EnableLoggingButton;

  static {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }

}
