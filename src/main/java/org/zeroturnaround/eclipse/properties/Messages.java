/*
 * Supplies the localized labels, tooltips and error texts of a JRebel project properties page as
 * public static String fields. The NLS base class fills these fields from a properties bundle when
 * the class is first loaded. Each field name is the key that is looked up in that bundle, so a
 * field and its bundle key must be renamed together. Callers read the fields directly, for example
 * Messages.JRebelPropertiesPage_password.
 */
package org.zeroturnaround.eclipse.properties;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  /**
   * This is a dotted base name, not a path: NLS resolves it to messages.properties in this
   * package, plus any locale-specific variants of that file.
   */
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.properties.messages"; //$NON-NLS-1$

  /**
   * The fields must stay public, static and non-final, because NLS assigns them by reflection
   * during the static initializer below.
   */
  public static String JRebelPropertiesPage_unableToCreatePropertyPage;
  public static String JRebelPropertiesPage_deploymentUrl;
  public static String JRebelPropertiesPage_privateKey;
  public static String JRebelPropertiesPage_password;
  public static String JRebelPropertiesPage_useWorkspaceRelativePaths;
  public static String JRebelPropertiesPage_generateNow;
  public static String JRebelPropertiesPage_publicKey;
  public static String JRebelPropertiesPage_httpAuthentication;
  public static String JRebelPropertiesPage_keysDontMatch;
  public static String JRebelPropertiesPage_encryptData;
  public static String JRebelPropertiesPage_generatorSettings;
  public static String JRebelPropertiesPage_synchronizeOnBuild;
  public static String JRebelPropertiesPage_username;
  public static String JRebelPropertiesPage_generateOnBuild;
  public static String JRebelPropertiesPage_byDeploymentAssembly;
  public static String JRebelPropertiesPage_dontDeleteRemoteFiles;
  public static String JRebelPropertiesPage_enableRemoting;
  public static String JRebelPropertiesPage_generateKeyPair;
  public static String JRebelPropertiesPage_jrebelRemoting;
  public static String JRebelPropertiesPage_tooltipDontDeleteRemoteFiles;
  public static String JRebelPropertiesPage_excludeTestClasses;
  public static String JRebelPropertiesPage_remotingReminder;
  public static String JRebelPropertiesPage_openRebelXml;
  public static String JRebelPropertiesPage_tooltipHttpAuthentication;
  public static String JRebelPropertiesPage_deleteRemoteFiles;
  public static String JRebelPropertiesPage_tooltipDeleteRemoteFiles;
  public static String JRebelPropertiesPage_deploymentUrlTooltip;
  public static String JRebelPropertiesPage_lbl_add;
  public static String JRebelPropertiesPage_lbl_delete;
  public static String JRebelPropertiesPage_lbl_deploymentURL;
  public static String JRebelPropertiesPage_lbl_edit;
  public static String JRebelPropertiesPage_lbl_label;
  public static String JRebelPropertiesPage_txt_add_deploymentURL;
  public static String JRebelPropertiesPage_txt_error_URL_empty;
  public static String JRebelPropertiesPage_txt_manage_URLs;
  public static String JRebelPropertiesPage_txt_manage_URLs_description;
  public static String JRebelPropertiesPage_txt_manage_URLs_globally;

  static {
    // initialise resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The private constructor prevents instantiation; the class is used only through its static
   * fields.
   */
  private Messages() {
  }
}
