/*
 * Records a list of put operations and, in apply, replays them in order against a copy of a
 * key-to-bytes map, so a failed compare-and-set leaves the caller's map untouched. Strings are
 * stored as their UTF-8 bytes, and ints and longs as their decimal text, e.g. 42 as the bytes of
 * "42".
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an atomic transaction of manipulations within the Preferences API.
 */
public class PreferencesTransaction {

  private final List<Operation> operationList = new ArrayList<Operation>();

  /**
   * Later operations see the results of earlier ones, so two puts to one key leave the last value.
   * An abort stops at the first mismatch, and the partly changed copy is dropped.
   */
  public Map<String,byte[]> apply(Map<String,byte[]> state) throws TransactionAbortedException {
    Map<String,byte[]> copy = new HashMap<String, byte[]>(state);
    for (Operation op : operationList) {
      op.apply(copy);
    }
    return copy;
  }

  public PreferencesTransaction put(final String key, final String expectedOldValue, final String newValue) {
    return putBytes(key, encode(expectedOldValue), encode(newValue));
  }

  public PreferencesTransaction put(final String key, final String newValue) {
    return putBytes(key, encode(newValue));
  }

  public PreferencesTransaction putInt(String key, int newValue) {
    return put(key, Integer.toString(newValue));
  }

  public PreferencesTransaction putLong(String key, long newValue) {
    return put(key, Long.toString(newValue));
  }

  public PreferencesTransaction putBytes(final String key, final byte[] expectedOldValue, final byte[] newValue) {
    Operation operation = new Operation() {
      public void apply(Map<String, byte[]> state) throws TransactionAbortedException {
        // Arrays.equals compares contents and treats two nulls as equal, so a null expected value
        // matches an absent key and lets a caller create a key only if it is unset.
        if (Arrays.equals(state.get(key), expectedOldValue)) {
          state.put(key, newValue);
        } else {
          throw new TransactionAbortedException(key);
        }
      }};
    operationList.add(operation);
    return this;
  }

  public PreferencesTransaction putBytes(final String key, final byte[] newValue) {
    Operation operation = new Operation() {
      public void apply(Map<String, byte[]> state) {
        state.put(key, newValue);
      }};
    operationList.add(operation);
    return this;
  }

  /**
   * Null passes through as null, so a put with a null new value stores a null entry in the result
   * map.
   */
  private static byte[] encode(String s) {
    if (s == null) return null;
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static class TransactionAbortedException extends RuntimeException {
    public TransactionAbortedException(String key) {
      super("current value != expected: " + key);
    }
  }

  private interface Operation {
    public void apply(Map<String,byte[]> state) throws TransactionAbortedException;
  }

}
