/*
 * Typed view of one storage key. get parses the stored text, or returns the default when the key
 * is absent. set writes the formatted value, or null when the value is null.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StorageProperty<K> {

  private final String key;
  private final K defaultValue;
  private final IdeStorage ideStorage;

  StorageProperty(@NotNull String key, @Nullable K defaultValue, @NotNull IdeStorage ideStorage) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.ideStorage = ideStorage;
  }

  @Nullable
  public void set(@Nullable K value) {
    if (value == null) {
      ideStorage.setString(key, null);
    } else {
      ideStorage.setString(key, toStringValue(value));
    }
  }

  @Nullable
  public K get() {
    String oldValue = ideStorage.getString(key);

    if (oldValue == null) {
      return defaultValue;
    }

    // Stored text is parsed again on every call, and any parse failure reaches the caller.
    return parseValue(oldValue);
  }

  @Nullable
  abstract String toStringValue(@NotNull K value);

  @Nullable
  abstract K parseValue(@NotNull String value);
}
