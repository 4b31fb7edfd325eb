package org.zeroturnaround.eclipse.launching;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.jvm.JavaVM;

/**
 * An interface for dealing with launchable things (Launch Configurations, Launching plugin artifacts, etc).
 * Things that can be extended with _REBEL args, which can be launched, which have an associated JVM, etc.
 */
public interface IRebelLaunchable<L, WC> {

  /**
   * Queries read the launchable, while setters write to a working copy that the caller must save.
   */
  boolean isJRebelEnabled(L launchable);
  
  void setJRebelEnabled(WC wc, boolean enable) throws CoreException;
  
  boolean isXRebelEnabled(L launchable);
  
  void setXRebelEnabled(WC wc, boolean enable) throws CoreException;
  
  /**
   * This is the JVM the launchable runs with; agent arguments are built from it.
   */
  JavaVM getJVM(L launchable) throws CoreException;
  
}
