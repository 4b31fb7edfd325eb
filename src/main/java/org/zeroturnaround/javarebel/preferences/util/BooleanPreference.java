/*
 * Boolean.valueOf never throws, so any stored text other than "true", in any case, reads as false
 * rather than the default.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class BooleanPreference extends Preference<Boolean> {

  public BooleanPreference(Preferences prefs, String key, Boolean defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  Boolean parse(String value) {
    return Boolean.valueOf(value);
  }
}
