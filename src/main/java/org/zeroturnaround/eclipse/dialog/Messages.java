/*
 * Holds the localized texts for the license dialogs. When the class is loaded, NLS fills each
 * public static field from the bundle named below by matching the field name to a key. The dialogs
 * read these fields in their static arrays and constructors.
 */
package org.zeroturnaround.eclipse.dialog;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  /**
   * Base name of the properties bundle that supplies a value for each field below.
   */
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.dialog.messages"; //$NON-NLS-1$
  public static String LicenseCannotBeSavedDialog_Choice_Cancel;
  public static String LicenseCannotBeSavedDialog_Choice_SaveAs;
  public static String LicenseCannotBeSavedDialog_DialogTitle;
  public static String LicenseCannotBeSavedDialog_Message_LicenseFileCannotBeSavedTo;
  public static String LicenseExistsDialog_AlreadyExists_AskToOverwrite;
  public static String LicenseExistsDialog_Choice_No;
  public static String LicenseExistsDialog_Choice_SaveAs;
  public static String LicenseExistsDialog_Choice_Yes;
  public static String LicenseExistsDialog_DialogTitle;
  public static String LicenseExistsDialog_LicenseFile;
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private so the class is never instantiated; callers only read the static fields.
   */
  private Messages() {
  }
}
