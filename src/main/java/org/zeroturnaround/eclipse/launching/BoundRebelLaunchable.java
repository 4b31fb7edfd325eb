/*
 * Binds one launchable to its adaptor so callers can query and toggle JRebel and XRebel without
 * passing the launchable each time. Queries forward the stored launchable to the adaptor. The
 * no-working-copy setters obtain a working copy from the subclass, let the adaptor change it, then
 * persist it through saveWorkingCopy.
 */
package org.zeroturnaround.eclipse.launching;

import org.eclipse.core.runtime.CoreException;

/**
 * Abstract class for {@link IBoundRebelLaunchable}.
 */

public abstract class BoundRebelLaunchable<L, WC> implements IBoundRebelLaunchable<L, WC> {

  public final L launchable;
  public final IRebelLaunchable<L, WC> adaptor;

  public BoundRebelLaunchable(L launchable, IRebelLaunchable<L, WC> adaptor) {
    this.launchable = launchable;
    this.adaptor = adaptor;
  }

  public boolean isJRebelEnabled() {
    return adaptor.isJRebelEnabled(launchable);
  }

  /**
   * Lets a caller apply several changes to one working copy and save once; nothing is saved here.
   */
  public void setJRebelEnabled(WC workingCopy, boolean enable) throws CoreException {
    adaptor.setJRebelEnabled(workingCopy, enable);
  }

  /**
   * Get, change, then save, in that order; skipping the save leaves the change only in the
   * discarded working copy.
   */
  public void setJRebelEnabled(boolean enable) throws CoreException {
    WC workingCopy = getWorkingCopy();
    setJRebelEnabled(workingCopy, enable);
    saveWorkingCopy(workingCopy);
  }

  public boolean isXRebelEnabled() {
    return adaptor.isXRebelEnabled(launchable);
  }

  public void setXRebelEnabled(boolean enable) throws CoreException {
    WC workingCopy = getWorkingCopy();
    setXRebelEnabled(workingCopy, enable);
    saveWorkingCopy(workingCopy);
  }

  private void setXRebelEnabled(WC workingCopy, boolean enable) throws CoreException {
    adaptor.setXRebelEnabled(workingCopy, enable);
  }

}
