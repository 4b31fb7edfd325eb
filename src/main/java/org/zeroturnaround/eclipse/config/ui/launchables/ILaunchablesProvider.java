package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.launching.IBoundRebelLaunchable;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

/**
 * Supplies the launchables of type L (with working copies of type C) that a
 * {@link RebelLaunchablesTable} shows: the tree content, labels, and the agent adapters.
 */
public interface ILaunchablesProvider<L, C> {

  L[] getLaunchables();

  /**
   * Whether a tree element is one of this provider's launchables (and may be cast to L).
   */
  boolean isLaunchableType(Object element);

  /**
   * Null when the launchable has no agent support.
   */
  IRebelLaunchable<L, C> getAdapter(Object launchable);

  IBoundRebelLaunchable<L, C> bind(IRebelLaunchable<L, C> adapter, Object launchable);

  String getLabel(L launchable);

  Image getImage(L launchable);

  boolean hasChildren(L launchable);

  Object[] getChildren(L launchable);

  Object getParent(L launchable);

  /**
   * Opens the launchable's own settings UI, e.g. on double-click in the table.
   */
  void openLaunchableUI(Composite parent, Object launchable);
}
