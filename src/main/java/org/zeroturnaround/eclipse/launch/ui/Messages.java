/*
 * Holds localized strings for the pre-launch check dialog, which Eclipse NLS fills from the
 * messages bundle when the class loads.
 */
package org.zeroturnaround.eclipse.launch.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.launch.ui.messages"; //$NON-NLS-1$

  /**
   * NLS sets each public static field from the bundle key with the same name, so renaming a field
   * requires renaming its key.
   */
  public static String PreLaunchCheckDialog_Question_LaunchWithJRebel;

  public static String PreLaunchCheckDialog_LaunchingServerWithoutJRebel;
  public static String PreLaunchCheckDialog_LaunchingApplicationWithoutJRebel;

  public static String PreLaunchCheckDialog_Choice_LaunchWithJRebel;
  public static String PreLaunchCheckDialog_Choice_NotThisTime;

  public static String PreLaunchCheckDialog_DontCheckAgain;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {}
}
