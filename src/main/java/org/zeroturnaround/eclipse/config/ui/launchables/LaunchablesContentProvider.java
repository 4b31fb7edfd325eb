/*
 * Feeds the launchables tree. The root's children are a snapshot of the provider's launchables,
 * taken when the input changes, and deeper levels are passed on to the provider. An empty snapshot
 * becomes a single placeholder row.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Delegates content provider functionality to {@link ILaunchablesProvider}.
 */
public class LaunchablesContentProvider<L, C> implements ITreeContentProvider {
  
  /** Our root is this object. */
  public final static Object ROOT = new Object();
  
  private final ILaunchablesProvider<L, C> provider;
  
  /**
   * Null until inputChanged receives a non-null input, which must happen before the root's
   * children are requested.
   */
  private L[] launchables;

  public LaunchablesContentProvider(ILaunchablesProvider<L, C> provider) {
    this.provider = provider;
  }

  @Override
  public Object[] getElements(Object element) {
    return getChildren(element);
  }

  @Override
  public boolean hasChildren(Object element) {
    
    if (element == ROOT) {
      return true;
    } else if(provider.isLaunchableType(element)) {
      @SuppressWarnings("unchecked") 
      L launchable = (L) element;
      return provider.hasChildren(launchable);
    } else {
      return false;
    }
  }

  @Override
  public Object[] getChildren(Object element) {

    if (element == ROOT) {
      // For example, zero launchables yield one NO_LAUNCHABLES row, which the label provider greys
      // out and captions.
      return launchables.length > 0 ? launchables : new Object[] { RebelLaunchablesTable.NO_LAUNCHABLES };
    } else if(provider.isLaunchableType(element)) {
      @SuppressWarnings("unchecked") 
      L launchable = (L) element;
      return provider.getChildren(launchable);
    } else {
      return null;
    }
  }

  @Override
  public Object getParent(Object element) {
    if(provider.isLaunchableType(element)) {
      @SuppressWarnings("unchecked") 
      L launchable = (L) element;
      return provider.getParent(launchable);
    } else {
      return null;
    }
  }

  /**
   * A null input keeps the previous snapshot, while any non-null input re-reads the whole list
   * from the provider.
   */
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    if (newInput != null) {
      launchables = provider.getLaunchables();
    }
  }

  @Override
  public void dispose() {}
}
