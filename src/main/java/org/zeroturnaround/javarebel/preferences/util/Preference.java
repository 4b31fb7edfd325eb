package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * One key of a Preferences store seen as a typed value. Each call reads or writes the store again;
 * a missing key or text that does not parse gives the default.
 */
abstract class Preference<T> {

  private final Preferences prefs;
  private final String key;
  private final T defaultValue;

  Preference(Preferences prefs, String key, T defaultValue) {
    this.prefs = prefs;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public boolean isPresent() {
    return prefs.snapshot().containsKey(key);
  }

  public T getValue() {
    String value = prefs.snapshot().get(key, null);
    if (value == null) {
      return defaultValue;
    }
    try {
      return parse(value);
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  /**
   * Null removes the key, so the default is read again.
   */
  public void setValue(T value) {
    prefs.put(key, value == null ? null : value.toString());
  }

  abstract T parse(String value);
}
