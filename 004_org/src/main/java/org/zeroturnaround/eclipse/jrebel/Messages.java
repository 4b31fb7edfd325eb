package org.zeroturnaround.eclipse.jrebel;

import org.eclipse.osgi.util.NLS;

/**
 * Field names must equal keys in this package's bundle; NLS assigns them on class load.
 */
public class Messages extends NLS {
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.jrebel.messages"; //$NON-NLS-1$

  public static String EmbeddedJRebel_BundleNotFound;
  public static String EmbeddedJRebel_ErrorLocatingEmbeddedJRebel;
  public static String JRebel_CouldntFindJavaExe;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }
}
