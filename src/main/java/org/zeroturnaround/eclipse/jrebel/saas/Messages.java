/*
 * Holds the localized texts for authentication and connection results. The static block lets NLS
 * fill each public field from the messages bundle entry whose key matches the field name.
 */
package org.zeroturnaround.eclipse.jrebel.saas;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.jrebel.saas.messages";
  public static String MyJRebelClient_AuthSucceeded;
  public static String MyJRebelClient_FailedToSaveAuthToken;
  public static String MyJRebelClient_InvalidAuthToken;
  public static String MyJRebelClient_SignatureVerificationError;
  public static String MyJRebelClient_FailedToConnect;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }
}
