/*
 * Adds to IRebelLaunchable a fixed launchable, with setters that persist immediately and the
 * working-copy lifecycle those setters rely on.
 */
package org.zeroturnaround.eclipse.launching;

import org.eclipse.core.runtime.CoreException;

/**
 * Bound form of {@link IRebelLaunchable}.
 * 
 */
public interface IBoundRebelLaunchable<L, WC> {

  boolean isJRebelEnabled();
  
  void setJRebelEnabled(boolean enable) throws CoreException;

  boolean isXRebelEnabled();
  
  void setXRebelEnabled(boolean enable) throws CoreException;
  
  WC getWorkingCopy() throws CoreException;
  
  /**
   * Returns the launchable as it is after the save.
   */
  L saveWorkingCopy(WC workingCopy) throws CoreException;
  
}
