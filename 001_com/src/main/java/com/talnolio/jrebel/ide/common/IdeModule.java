package com.talnolio.jrebel.ide.common;

public abstract class IdeModule {

  public abstract String getName();

  public abstract IdeStorage storage();

  public abstract boolean isJRebelEnabled();

  public abstract boolean isRemoteServerSupportEnabled();

  /**
   * Default does nothing; modules that can disable it override this.
   */
  public void disableRemoteServerSupport() {
    //noop
  }
}
