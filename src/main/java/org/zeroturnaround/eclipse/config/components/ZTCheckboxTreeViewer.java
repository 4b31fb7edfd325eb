package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Checkbox tree whose check states are read from and written through one {@link ICheckStateAdapter}.
 */
public class ZTCheckboxTreeViewer extends CheckboxTreeViewer {

  public ZTCheckboxTreeViewer(Composite parent, int style) {
    super(parent, style);
  }

  /**
   * Check states are then asked from the adapter on every refresh, and user toggles go to it.
   */
  public void setCheckStateAdapter(ICheckStateAdapter adapter) {
    setCheckStateProvider(adapter);
    addCheckStateListener(adapter);
  }
}
