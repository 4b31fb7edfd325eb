/*
 * Shows the remote servers from a RemoteServerConfigurations as a five-column table: one header
 * row, then one TableRowGrid per instance server. The grid registers itself as each row's
 * listener. A checkbox change tells the configurations that sync settings changed, the remove icon
 * asks for confirmation before deleting the server, and the edit icon opens a server dialog.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.util.RemoteServersDialogUtil;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.config.ui.projects.ProjectsPage;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.remoteservers.RemoteServerDialog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServerGrid extends JRebelConfigurationGrid implements TableRowGrid.RowListner {

  private final static Log log = Log.getInstance(RemoteServerGrid.class);

  public static final String ENABLE_SYNC_TOOLTIP = "Enable JRebel synchronization";

  private final RemoteServerConfigurations remoteServerConfigurations;

  public RemoteServerGrid(Composite parent, final RemoteServerConfigurations remoteServerConfigurations) {
    // The column count must match the cells added per row, here and in TableRowGrid, since
    // GridLayout starts a new row after every five children.
    super(parent, 5/*sync,name,status,edit,remove*/);

    this.remoteServerConfigurations = remoteServerConfigurations;

    List<RemoteServerConfiguration> servers = remoteServerConfigurations.getInstanceServers();

    addHeader(container, "Server");
    for (RemoteServerConfiguration server : servers) {
      addRow(container, server);
    }
  }

  /**
   * Adds exactly five header cells in the same order as the row cells: sync icon, name, status
   * with the same width hint of 100 as the row's status cell, and two blank cells above the edit
   * and remove icons.
   */
  private void addHeader(Composite parent, String text) {
    new SpacedIcon(parent, RebelImage.JREBEL_CLOUD.getImage(), 22, ENABLE_SYNC_TOOLTIP);
    new SpacedTextLabel(parent, 22).setText(text);
    new SpacedTextLabel(parent, 22, 100).setText("Status");
    addSpacerHeaderCell(parent);
    addSpacerHeaderCell(parent);
  }

  private TableRowGrid addRow(Composite parent, RemoteServerConfiguration server) {
    TableRowGrid row = new TableRowGrid(parent, server, ENABLE_SYNC_TOOLTIP);
    row.addListner(this);
    return row;
  }

  @Override
  public void onSyncEnabledSelectionChange(TableRowGrid emitter, boolean selected) {
    remoteServerConfigurations.syncEnabledChanged();
  }

  @Override
  public void onDelete(TableRowGrid row) {
    RemoteServerConfiguration server = row.getServer();
    // The displayer lets the shared confirmation utility ask its question through a JFace dialog
    // parented to this grid's shell, returning true only when the user answers yes.
    RemoteServersDialogUtil.DeletionConfirmationDisplayer displayer =
        (title, message) ->
            MessageDialog.openQuestion(container.getShell(), title, message);
    boolean confirm = RemoteServersDialogUtil.confirmDeletingServer(
        IdeRemoting.getInstance(), server, true, displayer);
    if (confirm) {
      // Projects that had no explicit server are deconfigured along with the deletion; this method
      // itself does not remove the row's widgets from the grid.
      remoteServerConfigurations.deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(server);
      ProjectsPage.redrawOnOpen();
    }
  }

  @Override
  public void onEdit(TableRowGrid row) {
    log.trace("RemoteServerGrid.onEdit() " + row.getServer());
    new RemoteServerDialog(container.getShell(), row.getServer()).open();
  }

}
