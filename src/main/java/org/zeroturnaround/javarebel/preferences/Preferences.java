package org.zeroturnaround.javarebel.preferences;

import java.io.File;

/**
 * Key/value preferences kept in one FileStore file; every write is a transaction on that file, so
 * other processes sharing the file see it at their next read.
 */
public class Preferences {

  private final FileStore store;

  Preferences(File file) {
    this.store = new FileStore(file);
  }

  public void run(PreferencesTransaction transaction) {
    store.runTransaction(transaction);
  }

  /**
   * Reads the file once; the snapshot does not change with later writes.
   */
  public PreferencesSnapshot snapshot() {
    return new PreferencesSnapshot(store.read());
  }

  /**
   * A null value removes the key.
   */
  public void put(String key, String value) {
    run(new PreferencesTransaction().put(key, value));
  }

  public void putBoolean(String key, boolean value) {
    put(key, Boolean.toString(value));
  }

  public void putInt(String key, int value) {
    put(key, Integer.toString(value));
  }

  public int getInt(String key, int defaultValue) {
    return snapshot().getInt(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return snapshot().getLong(key, defaultValue);
  }
}
