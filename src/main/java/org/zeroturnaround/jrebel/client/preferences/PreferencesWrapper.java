/*
 * Gives one shared preferences store and wraps its keys in typed preference objects.
 */
package org.zeroturnaround.jrebel.client.preferences;

import java.io.File;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;

/**
 * The user's global preferences, kept in the ".jrebel" folder of the user's home (read from
 * user.home at the first getInstance call).
 */
public class PreferencesWrapper {

  private static PreferencesWrapper instance;

  private final Preferences prefs;

  private PreferencesWrapper(Preferences prefs) {
    this.prefs = prefs;
  }

  /**
   * Synchronized, so concurrent first calls still create only one instance; user.home is read only
   * during that creation.
   */
  public static synchronized PreferencesWrapper getInstance() {
    if (instance == null) {
      instance = new PreferencesWrapper(PreferencesFactory.getInstance(new File(System.getProperty("user.home"), ".jrebel")));
    }
    return instance;
  }

  public Preferences getPrefs() {
    return prefs;
  }

  /**
   * Each call builds a new wrapper object over the same shared store, so objects for the same key
   * work on one stored value.
   */
  public LongPreference getLongPref(String key, Long defaultValue) {
    return new LongPreference(prefs, key, defaultValue);
  }

  public BooleanPreference getBooleanPref(String key, Boolean defaultValue) {
    return new BooleanPreference(prefs, key, defaultValue);
  }

  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(prefs, key, defaultValue);
  }
}
