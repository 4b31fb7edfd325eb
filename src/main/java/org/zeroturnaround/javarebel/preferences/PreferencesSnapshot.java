/*
 * Wraps a map of raw bytes and decodes a value as UTF-8 on every get; typed getters parse the
 * decoded text each call.
 */
package org.zeroturnaround.javarebel.preferences;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Values read from the store at one moment. A missing key or text that does not parse gives the
 * default.
 */
public class PreferencesSnapshot {

  private final Map<String, byte[]> data;

  PreferencesSnapshot(Map<String, byte[]> data) {
    this.data = data;
  }

  public boolean containsKey(String key) {
    return data.containsKey(key);
  }

  public String get(String key, String defaultValue) {
    byte[] value = data.get(key);
    return value == null ? defaultValue : new String(value, StandardCharsets.UTF_8);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key, null);
    // Any present text other than "true" in any case reads as false, e.g. "yes" gives false, not
    // the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public int getInt(String key, int defaultValue) {
    try {
      // A missing key passes null, which also throws NumberFormatException; "12" gives 12, "12.5"
      // gives the default.
      return Integer.parseInt(get(key, null));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public long getLong(String key, long defaultValue) {
    try {
      // Same as getInt; a value beyond the long range also throws and gives the default.
      return Long.parseLong(get(key, null));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
