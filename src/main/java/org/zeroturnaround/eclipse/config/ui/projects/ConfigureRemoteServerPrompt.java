/*
 * Asks the user how to get a remote server in place. The text, title and buttons depend on whether
 * the workspace already has servers. With servers it offers Cancel, Enable for workspace (the
 * default) and Select for project; without servers it offers Cancel and Add server.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

class ConfigureRemoteServerPrompt extends Dialog {
  /**
   * This id lies outside the standard JFace ids, so buttonPressed below has to handle its press.
   */
  public static final int RESULT_CONFIGURE_PROJECT = IDialogConstants.CLIENT_ID + 1;
  /**
   * Zero equals IDialogConstants.OK_ID, so this button goes through the standard okPressed path
   * and open returns 0.
   */
  public static final int RESULT_ADD_SERVER = 0;

  private final boolean hasWorkspaceServers;

  ConfigureRemoteServerPrompt(Composite parent, boolean hasWorkspaceServers) {
    super(parent.getShell());
    this.hasWorkspaceServers = hasWorkspaceServers;
  }

  @Override
  protected Control createDialogArea(Composite outerParent) {
    Composite parent = (Composite)super.createDialogArea(outerParent);

    if (hasWorkspaceServers) {
      new ZtLabel(parent)
        .text("Press").bold("Enable for workspace").text("to enable remote servers for the whole workspace.");
      new ZtLabel(parent)
        .text("Press").bold("Select for project").text("to select remote servers for this project specifically.");
    }
    else {
      new ZtLabel(parent)
        .text("Press").bold("Add server").text("to define a new server for the whole workspace.");

    }

    return parent;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);

    if (hasWorkspaceServers) {
      newShell.setText("JRebel - no active remote servers");
    }
    else {
      newShell.setText("JRebel remote server missing");
    }
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    // One id serves both labels, so callers get RESULT_ADD_SERVER whether the button reads Enable
    // for workspace or Add server.
    createButton(parent, RESULT_ADD_SERVER, hasWorkspaceServers ? "Enable for workspace" : "Add server", true);
    if (hasWorkspaceServers) {
      createButton(parent, RESULT_CONFIGURE_PROJECT, "Select for project", false);
    }
  }

  @Override
  protected void buttonPressed(int buttonId) {
    // The base class acts only on the standard OK and Cancel ids, so this custom id sets the
    // return code and closes the dialog here; every other id falls through to the base class.
    if (buttonId == RESULT_CONFIGURE_PROJECT) {
      setReturnCode(RESULT_CONFIGURE_PROJECT);
      close();
    }
    else {
      super.buttonPressed(buttonId);
    }
  }
}
