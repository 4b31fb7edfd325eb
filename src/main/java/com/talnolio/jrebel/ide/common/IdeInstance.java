/*
 * Process-wide holder of the current IDE: setInstance stores it, and getInstance throws
 * IllegalStateException until setInstance has run. Subclasses list the modules and may pass a
 * storage. The external autoconvert flag is read from and written to that storage; without
 * storage, reads give false and writes are dropped.
 */
package com.talnolio.jrebel.ide.common;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IdeInstance {

  /**
   * Volatile and read or written through synchronized accessors, though subclasses can also assign
   * it directly.
   */
  protected static volatile IdeInstance instance;

  private static final String KEY_EXTERNAL_AUTOCONVERT_DISABLED = "com.talnolio.jrebel.rebelxml.ExternalAutoconvertDisabled";

  private final IdeStorage storage;

  protected IdeInstance(@Nullable IdeStorage storage) {
    this.storage = storage;
  }

  @NotNull
  public static synchronized IdeInstance getInstance() {
    if (null == instance) {
      throw new IllegalStateException("IdeInstance not initialized");
    }
    return instance;
  }

  public static synchronized void setInstance(@NotNull IdeInstance newInstance) {
    instance = newInstance;
  }

  public abstract List<IdeModule> getModules();

  /**
   * Without storage, auto-conversion counts as enabled and the setting is not kept.
   */
  public boolean isExternalAutoconvertDisabled() {
    return hasStorage() && storage.getProperty(KEY_EXTERNAL_AUTOCONVERT_DISABLED, false);
  }

  public void setExternalAutoconvertDisabled(boolean disabled) {
    if (hasStorage()) {
      storage.setProperty(KEY_EXTERNAL_AUTOCONVERT_DISABLED, disabled);
    }
  }

  public final boolean hasStorage() {
    return storage != null;
  }

  public final IdeStorage storage() {
    return storage;
  }
}
