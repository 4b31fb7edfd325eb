/*
 * Long.valueOf throws NumberFormatException on text such as "1.5", and Preference turns that into
 * the default.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class LongPreference extends Preference<Long> {

  public LongPreference(Preferences prefs, String key, Long defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  Long parse(String value) {
    return Long.valueOf(value);
  }
}
