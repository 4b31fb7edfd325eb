package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Both sides of a checkbox viewer in one: answers the check state of each element and reacts
 * when the user toggles it. Elements are never shown grayed.
 */
public interface ICheckStateAdapter extends ICheckStateProvider, ICheckStateListener {

  @Override
  default boolean isGrayed(Object element) {
    return false;
  }
}
