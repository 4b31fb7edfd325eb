/*
 * Adds one menu entry that synchronizes a single Eclipse project when chosen, labelled with the
 * project's name and a sync icon.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class SyncProjectMenuItem extends ContributionItem {

  /**
   * Loaded once when the class initializes and shared by every instance.
   */
  private static final Image IMAGE = RebelImage.SYNC.getImage();
  private final IProject project;

  public SyncProjectMenuItem(IProject _project) {
    project = _project;
  }

  /**
   * Each call creates a new SWT item at the given menu index.
   */
  public void fill(Menu menu, int index) {
    final MenuItem item = new MenuItem(menu, SWT.NONE, index);
    // The name goes through ellipsify with a limit of 30 before being quoted into the label.
    item.setText(" Synchronize \"" + IdeStringUtils.ellipsify(project.getName(), 30) + "\"");
    item.setImage(IMAGE);
    item.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The listener uses the project given to the constructor.
        SynchronizationUtil.synchronizeProject(project);
      }
    });
  }
}
