/*
 * A string preference whose stored text is used as the value unchanged.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class StringPreference extends Preference<String> {

  public StringPreference(Preferences prefs, String key, String defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  String parse(String value) {
    // A null value becomes the text "null", via String.valueOf(Object).
    return String.valueOf(value);
  }
}
