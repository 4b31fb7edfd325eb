package org.zeroturnaround.eclipse.properties;

import org.eclipse.osgi.util.NLS;

/**
 * NLS fills each public static String field from the bundle key with the same name when the class
 * first loads. Renaming a field means renaming its key in the messages file too.
 */
public class Messages extends NLS {

  /**
   * Base name of the properties bundle. It must match the package path of the messages file next
   * to this class.
   */
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.properties.messages"; //$NON-NLS-1$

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

  static {
    // initialise resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private, so the class is used only through its static fields.
   */
  private Messages() {
  }
}
