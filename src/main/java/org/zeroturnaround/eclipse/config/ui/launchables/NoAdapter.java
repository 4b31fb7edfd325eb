/*
 * An inert IRebelLaunchable that reports JRebel and XRebel as disabled, ignores every request to
 * enable either, and returns no JVM.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

/**
 * Place holder for {@link IRebelLaunchable}s which don't have an adapter implementation for IRebelLaunchable<T>
 */
public class NoAdapter<L, C> implements IRebelLaunchable<L, C> {
  
  /**
   * One shared raw instance; getInstance casts it to any type pair, which works because the class
   * keeps no state and ignores its arguments.
   */
  public static final NoAdapter INSTANCE = new NoAdapter();

  @SuppressWarnings("unchecked")
  public static <L, WC> NoAdapter<L, WC> getInstance() {
    return (NoAdapter<L, WC>) INSTANCE;
  }
  
  @Override
  public boolean isJRebelEnabled(L object) {
    return false;
  }

  @Override
  public void setJRebelEnabled(C workingCopy, boolean enable) throws CoreException {/*NOP*/}

  @Override
  public boolean isXRebelEnabled(L object) {
    return false;
  }

  @Override
  public void setXRebelEnabled(C workingCopy, boolean enable) throws CoreException {/*NOP*/}

  @Override
  public JavaVM getJVM(L object) throws CoreException {
    return null;
  }
}
