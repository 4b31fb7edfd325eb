/*
 * Records how a synchronization was started: by hand and/or with sync on build on. The setters
 * return this, so a caller can chain them in one expression.
 */
package com.talnolio.jrebel.remoting;

/**
 * How a synchronization was started.
 */
public class SyncOperationSettings {

  private boolean manualSync;
  private boolean syncOnBuild;

  public SyncOperationSettings setManualSync(boolean manualSync) {
    this.manualSync = manualSync;
    return this;
  }

  public SyncOperationSettings setSyncOnBuild(boolean syncOnBuild) {
    this.syncOnBuild = syncOnBuild;
    return this;
  }

  public boolean isManualSync() {
    return manualSync;
  }

  public boolean isSyncOnBuild() {
    return syncOnBuild;
  }
}
