/*
 * One table row for a remote server, built as five sibling cells added straight to the parent grid
 * rather than as a widget of its own: sync checkbox, name, status, edit icon and remove icon. User
 * actions on those cells are passed to the registered RowListner objects in the order they were
 * registered. A checkbox change first writes the new sync flag into the server configuration.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.logger.Log;

public class TableRowGrid {

  private final static Log log = Log.getInstance(TableRowGrid.class);

  private final RemoteServerConfiguration server;
  private SpacedButton syncEnabledCheckbox;
  private ArrayList<RowListner> rowListeners = new ArrayList<TableRowGrid.RowListner>();

  public TableRowGrid(Composite parent, RemoteServerConfiguration server, String enableSyncTooltip) {
    this.server = server;
    syncEnabledCheckbox = new SpacedButton(parent, SWT.CHECK, enableSyncTooltip);
    syncEnabledCheckbox.setSelection(server.isSyncEnabled());
    syncEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        TableRowGrid.this.widgetSelected();
      }
    });
    new SpacedTextLabel(parent, 1).setText(server.getNameOrUrl());
    new SpacedTextLabel(parent, 1, 100).setText(server.getStatus().getDescription());
    new SpacedIcon(parent, RebelImage.EDIT_PENCIL.getImage(), 1, "Edit", new Runnable() {
      public void run() {
        TableRowGrid.this.onEdit();
      }
    });
    new SpacedIcon(parent, RebelImage.CLOSE.getImage(), 1, "Remove", new Runnable() {
      public void run() {
        TableRowGrid.this.onDelete();
      }
    });
  }

  public RemoteServerConfiguration getServer() {
    return server;
  }

  protected void widgetSelected() {
    // Reads the checkbox state and stores it on the server before notifying listeners, so a
    // listener reacting to the change sees the updated configuration.
    boolean syncEnabled = syncEnabledCheckbox.getSelection();

    log.trace("Remote server [" + server.getNameOrUrl() + "] sync enabled: " + syncEnabled);

    server.setSyncEnabled(syncEnabled);

    for (RowListner rowListner : rowListeners) {
      rowListner.onSyncEnabledSelectionChange(this, syncEnabled);
    }
  }

  /**
   * Only notifies listeners; the deletion and any confirmation are left to them.
   */
  protected void onDelete() {
    for (RowListner rowListner : rowListeners) {
      rowListner.onDelete(this);
    }
  }

  protected void onEdit() {
    for (RowListner rowListner : rowListeners) {
      rowListner.onEdit(this);
    }
  }

  public void addListner(RowListner listner) {
    rowListeners.add(listner);
  }

  @Override
  public String toString() {
    return server.getNameOrUrl();
  }


  /**
   * Callbacks a row sends to its owner, each passing the row itself so the listener can reach its
   * server through getServer.
   */
  public interface RowListner {

    void onSyncEnabledSelectionChange(TableRowGrid emitter, boolean selected);

    void onDelete(TableRowGrid row);

    void onEdit(TableRowGrid row);
  }
}
