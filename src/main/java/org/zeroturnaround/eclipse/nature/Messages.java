/*
 * Supplies localized texts for adding and removing the nature: when the class loads, NLS fills
 * each public String field from the bundle key with the same name.
 */
package org.zeroturnaround.eclipse.nature;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
  private static final String BUNDLE_NAME = "org.zeroturnaround.eclipse.nature.messages";

  public static String ToggleJRebelNatureAction_AddNature;
  public static String ToggleJRebelNatureAction_RemoveNature;

  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private, so the class serves only as a holder of static message fields.
   */
  private Messages()
  {
  }
}
