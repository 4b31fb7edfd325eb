/*
 * Connects the checkboxes of the launchables tree to each launchable's JRebel-enabled flag.
 * isChecked reads the flag through the provider's adapter. checkStateChanged writes it under a
 * busy cursor, refreshes the row, then notifies the JRebel service. Rows without an adapter read
 * as unchecked and are forced back to unchecked when clicked.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.swt.custom.BusyIndicator;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.ICheckStateAdapter;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LaunchablesCheckStateAdapter<L, C> implements ICheckStateAdapter {

  private static final Log log = Log.getInstance(RebelLaunchablesTable.class);

  private final ILaunchablesProvider<L, C> provider;

  private final RebelLaunchablesTable<L, C> table;

  public LaunchablesCheckStateAdapter(ILaunchablesProvider<L, C> provider, RebelLaunchablesTable<L, C> table) {
    this.provider = provider;
    this.table = table;
  }

  /**
   * Shows an element unchecked if it is not a launchable, has no adapter, or makes the adapter
   * throw.
   */
  @Override
  public boolean isChecked(Object element) {
    if (provider.isLaunchableType(element)) {
      try {
        @SuppressWarnings("unchecked")
        L launchable = (L) element;
        IRebelLaunchable<L, C> adapter = provider.getAdapter(launchable);
        if (adapter != null && adapter.isJRebelEnabled(launchable)) {
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  @Override
  public void checkStateChanged(final CheckStateChangedEvent event) {
    // Runs synchronously under a busy cursor on the table's display while the flag is written.
    BusyIndicator.showWhile(table.getDisplay(), new Runnable() {

      @Override
      public void run() {

        boolean checked = event.getChecked();
        // Stays null for non-launchable elements, which sends them to the branch that unchecks
        // them.
        IRebelLaunchable<L, C> adapter = null;
        if (provider.isLaunchableType(event.getElement())) {
          adapter = provider.getAdapter(event.getElement());
        }

        if (adapter != null) {
          try {
            // The row is refreshed before listeners hear of the change; on a CoreException the
            // checkbox is reset to its previous state.
            provider.bind(adapter, event.getElement()).setJRebelEnabled(checked);
            refreshElement(event);
            RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(table, event.getElement(), checked);
          } catch (CoreException e) {
            log.error(e);
            event.getCheckable().setChecked(event.getElement(), !checked);
          }
        } else {
          // With no adapter the flag cannot be written, so the checkbox is cleared to match what
          // isChecked reports.
          ICheckable checkable = event.getCheckable();
          checkable.setChecked(event.getElement(), false);
        }
      }
    });
  }

  /**
   * A protected hook that refreshes only the changed element; a subclass can override it to
   * refresh more.
   */
  protected void refreshElement(CheckStateChangedEvent event) {
    table.treeViewer.refresh(event.getElement());
  }

}
