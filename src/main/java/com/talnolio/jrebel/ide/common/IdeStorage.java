/*
 * Abstract key-value string store: subclasses supply getString and setString, and typed access is
 * built on top of them. Each property getter wraps the key in a new property object that reads and
 * writes through this storage. Nothing is cached, so later changes to the store show up at once.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;

public abstract class IdeStorage {

  public static final String KEY_FORMAT_VERSION = "com.talnolio.jrebel.FormatVersion";
  public static final String KEY_SYNC_ON_BUILD_TO_REMOTE_SERVERS = "com.talnolio.jrebel.remoting.SyncOnBuild";
  public static final String KEY_DELETE_UNINDEXED_FILES = "com.talnolio.jrebel.remoting.DeleteUnindexedFiles";

  public abstract String getString(String key);

  public abstract void setString(String key, String value);

  @NotNull
  public Version getFormatVersion() {
    String currentVersionString = getString(KEY_FORMAT_VERSION);
    // A missing key yields Version.EMPTY rather than null, keeping the NotNull contract.
    if (currentVersionString != null) {
      return new Version(currentVersionString);
    }
    return Version.EMPTY;
  }

  public void setFormatVersion(@NotNull Version version) {
    setString(KEY_FORMAT_VERSION, version.toString());
  }

  @NotNull
  public StorageProperty<Boolean> getBooleanProperty(String key, Boolean defaultValue) {
    return new BooleanProperty(key, defaultValue, this);
  }

  public boolean getProperty(String key, boolean defaultValue) {
    return getBooleanProperty(key, defaultValue).get();
  }

  public void setProperty(String key, boolean value) {
    // The value is also passed as the default, which set never uses.
    getBooleanProperty(key, value).set(value);
  }

  @NotNull
  public StorageProperty<String> getStringProperty(String key, String defaultValue) {
    return new StringProperty(key, defaultValue, this);
  }

  @NotNull
  public StorageProperty<Integer> getIntegerProperty(String key, Integer defaultValue) {
    return new IntegerProperty(key, defaultValue, this);
  }
}
