/*
 * Adds a check-box entry that both shows and toggles the global sync-on-build preference held by
 * PreferenceReader.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.zeroturnaround.eclipse.preferences.PreferenceReader;

public class SyncOnBuildMenuItem extends ContributionItem {

  @Override
  public void fill(Menu menu, int index) {
    MenuItem item = new MenuItem(menu, SWT.CHECK, index);
    item.setText("Synchronize on build");
    // The check mark reflects the preference at the moment the menu is filled.
    item.setSelection(PreferenceReader.isSyncOnBuildGlobal());

    item.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // Reads the stored value rather than the widget's check state, so a click flips whatever
        // the preference now holds: stored true becomes false.
        boolean isSet = PreferenceReader.isSyncOnBuildGlobal();
        PreferenceReader.setSyncOnBuildGlobal(!isSet);
      }});
      
  };
}
