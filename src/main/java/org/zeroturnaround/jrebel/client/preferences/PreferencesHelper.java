package org.zeroturnaround.jrebel.client.preferences;

/**
 * Records user steps in the global preferences.
 */
public class PreferencesHelper {

  static final String KEY_STARTUP_SETTINGS_VISITED_WHILE_ACTIVATED = "ide.startup-settings.visited-while-activated";

  /**
   * Marks that the startup settings were opened from the activation dialog.
   */
  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    PreferencesWrapper.getInstance().getPrefs().putBoolean(KEY_STARTUP_SETTINGS_VISITED_WHILE_ACTIVATED, true);
  }
}
