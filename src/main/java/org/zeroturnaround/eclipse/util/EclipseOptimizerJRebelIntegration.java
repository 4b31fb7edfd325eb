/*
 * Caches five contact fields, read from a configuration-scope preference node, in a static map.
 * The map is filled lazily on the first getData call. cleanLoaded empties the map so that the next
 * getData reads the node again.
 */
package org.zeroturnaround.eclipse.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.service.prefs.Preferences;

public class EclipseOptimizerJRebelIntegration {

  public final static String KEY_FIRSTNAME = "firstName";
  public final static String KEY_LASTNAME = "lastName";
  public final static String KEY_EMAIL = "email";
  public final static String KEY_PHONENUMBER = "phoneNumber";
  public final static String KEY_COMPANY = "company";

  private final static ConfigurationScope CONFIGURATION_SCOPE = new ConfigurationScope();

  /**
   * Guards getData so that the preference node is read only once until cleanLoaded resets it.
   */
  private static boolean loaded = false;

  private static Map<String, String> data = new HashMap<String, String>();

  public static synchronized void load() {


    loadFromOptimizerConfigurationScope();
    loaded = true;
  }

  public static synchronized void cleanLoaded() {
    data.clear();
    loaded = false;
  }


  public static synchronized Map<String, String> getData() {
    if (!loaded) {
      load();
    }
    // Returns the shared map itself, not a copy, so callers see later reloads and their changes
    // reach every other caller.
    return data;
  }



  private static void loadFromOptimizerConfigurationScope() {
    final String ztOptimizerPreferences = "com.talnolio.eclipse.optimizer";
    Preferences prefs = CONFIGURATION_SCOPE.getNode(ztOptimizerPreferences);
    fillMapElement(prefs, KEY_FIRSTNAME);
    fillMapElement(prefs, KEY_LASTNAME);
    fillMapElement(prefs, KEY_EMAIL);
    fillMapElement(prefs, KEY_COMPANY);
    fillMapElement(prefs, KEY_PHONENUMBER);
  }

  // fills data
  private static void fillMapElement(Preferences prefs, String key) {
    // A missing key is stored as an empty string, so after a load the map holds all five keys.
    data.put(key, prefs.get(key, ""));
  }
}
