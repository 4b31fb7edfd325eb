/*
 * Exposes localized texts as public static String fields that callers read directly, with no
 * lookup method; the static block binds them from the bundle named by BUNDLE_NAME before any field
 * is first read.
 */
package org.zeroturnaround.eclipse.jrebel;

import org.eclipse.osgi.util.NLS;

/**
 * Field names must equal keys in this package's bundle; NLS assigns them on class load.
 */
public class Messages extends NLS {
  /**
   * Dot-separated base name; NLS resolves it to messages.properties in this package, plus locale
   * variants such as messages_de.properties.
   */
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.jrebel.messages"; //$NON-NLS-1$

  public static String EmbeddedJRebel_BundleNotFound;
  public static String EmbeddedJRebel_ErrorLocatingEmbeddedJRebel;
  public static String JRebel_CouldntFindJavaExe;
  public static String JRebelBootstrapJarUtil_BoostrapGenFailed;
  public static String JRebelBootstrapJarUtil_BootstrapGenOutputWas;
  public static String JRebelBootstrapJarUtil_BootstrapGenReturnedError;
  public static String JRebelBootstrapJarUtil_ErrorOutputWas;
  public static String JRebelBootstrapJarUtil_GeneratedBootstrapJar;
  public static String JRebelBootstrapJarUtil_StandardOutputWas;
  public static String LicenseInfoHelper_InvalidLicenseCode;
  public static String LicenseInfoHelper_JRebelLicenseFile;
  public static String LicenseInfoHelper_PleaseConfigureJRebel;
  public static String LicenseInfoHelper_SaveLicenseFile;
  public static String LicenseInfoHelper_UpgradeToSeeStats;
  /**
   * The localhost warning is split into a title and two parts, each its own bundle key.
   */
  public static String remoting_localhost_warning_title;
  public static String remoting_localhost_warning_part1;
  public static String remoting_localhost_warning_part2;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private, so the class is only a holder of static fields.
   */
  private Messages() {
  }
}
