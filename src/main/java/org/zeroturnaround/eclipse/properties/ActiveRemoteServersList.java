/*
 * Builds a one-column grid with a "Server" header row, followed by one row per server with sync
 * enabled, showing its name or URL. The list is read from IdeRemoting once, in the constructor,
 * and does not refresh afterwards.
 */
package org.zeroturnaround.eclipse.properties;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.config.ui.widgets.JRebelConfigurationGrid;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextLabel;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class ActiveRemoteServersList extends JRebelConfigurationGrid {

  public ActiveRemoteServersList(Composite parent) {
    super(parent, 1);
    new SpacedTextLabel(container, 22).setText("Server");
    // Each call to new SpacedTextLabel on container adds one cell, and with one column that cell
    // becomes its own row.
    for (RemoteServerConfiguration server : IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers()) {
      new SpacedTextLabel(container, 22).setText(server.getNameOrUrl());
    }
  }
}
