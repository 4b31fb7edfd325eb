/*
 * Adds a menu entry that, when chosen, calls SynchronizationUtil.synchronizeAll and shows the
 * shared sync image next to its label.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class SyncAllMenuItem extends ContributionItem {

  /**
   * Loaded once when the class initializes and reused by every item this class fills, so no new
   * image is made per menu.
   */
  private static final Image IMAGE  = RebelImage.SYNC.getImage();

  @Override
  public void fill(Menu menu, int index) {
    // Inserting at the given index keeps the entry where the menu manager placed it.
    MenuItem item = new MenuItem(menu, SWT.NONE, index);
    item.setText(" Synchronize All");

    item.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        SynchronizationUtil.synchronizeAll();
      }});

    item.setImage(IMAGE);
  };
}
