/*
 * Shows a disabled notice when no project has remote server support configured.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class SyncNoneMenuItem extends ContributionItem {

  @Override
  public void fill(Menu menu, int index) {
    MenuItem item = new MenuItem(menu, SWT.NONE, index);
    item.setText("No projects found with remote server support configured.");
    // Disabled and given no listener, so choosing it does nothing.
    item.setEnabled(false);
  };
}
