/*
 * Modal dialog for adding a remote server (when built with no configuration) or editing an
 * existing one. The form itself lives in RemoteServerSettingsPanel, which is created in
 * createDialogArea; the buttons then read from it. Save asks the panel for a validated result and
 * passes it to the shared IdeRemoting configurations, as an add or as an edit. Test connection
 * sends a separate working copy to InfoRequestUtil, and a listener shows each response back in the
 * panel on the UI thread.
 */
package org.zeroturnaround.eclipse.ui.remoteservers;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.swt.BoldLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServerDialog extends Dialog {
  
  /**
   * Null means add mode; isNew, the titles and okPressed all branch on this.
   */
  private RemoteServerConfiguration server;
  
  private RemoteServerSettingsPanel remoteServerSettingsPanel;

  /**
   * Custom button id, handled in buttonPressed next to the standard OK and Cancel ids.
   */
  private static final int TEST_CONNECTION_BUTTON_ID = 5210;
  
  public RemoteServerDialog(Shell parentShell) {
    this(parentShell, null);
  }
  
  public RemoteServerDialog(Shell parentShell, final RemoteServerConfiguration server) {
    super(parentShell);
    this.server = server;
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite content = (Composite) super.createDialogArea(parent);
    GridData contentLayoutData = (GridData) content.getLayoutData();
    // Setting both the minimum width and the width hint keeps the dialog at least 500 pixels wide,
    // even after shell.pack() is called when the security section is toggled.
    contentLayoutData.minimumWidth = 500;
    contentLayoutData.widthHint = 500;
    new BoldLabel(content, isNew() ? "Add new server" : "Edit server");
    // The panel is created here, so buttonPressed and okPressed only work once the dialog area
    // exists.
    remoteServerSettingsPanel = new RemoteServerSettingsPanel(server);
    remoteServerSettingsPanel.createContents(content);
    return content;
  }
  
  @Override
  protected Control createButtonBar(Composite parent) {
    // The wrapper stacks the Test connection button above the standard bar, which sits in a nested
    // composite aligned to the right end.
    Composite buttonBarWrapper = new Composite(parent, SWT.NONE);
    
    buttonBarWrapper.setLayout(stripMargins(new GridLayout(1, false)));
    buttonBarWrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    
    ((GridLayout) buttonBarWrapper.getLayout()).marginLeft = 10;
    
    createButton(buttonBarWrapper, TEST_CONNECTION_BUTTON_ID, "Test connection", false);
    
    Composite nativeButtonBar = new Composite(buttonBarWrapper, SWT.NONE);
    nativeButtonBar.setLayout(stripMargins(new GridLayout(1, false)));
    nativeButtonBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    
    // The superclass fills nativeButtonBar with OK and Cancel through createButtonsForButtonBar.
    return super.createButtonBar(nativeButtonBar);
  }
  
  private GridLayout stripMargins(GridLayout layout) {
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    return layout;
  }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
    Button ok = getButton(IDialogConstants.OK_ID);
    ok.setText("Save");
    // Layout data is set again after the label changes, so the button width is recalculated for
    // the new text.
    setButtonLayoutData(ok);
  }
  
  @Override
  protected void buttonPressed(int buttonId) {
    // The superclass still handles OK and Cancel; the test id only runs the branch below.
    super.buttonPressed(buttonId);
    if (TEST_CONNECTION_BUTTON_ID == buttonId) {
      RemoteServerConfiguration server = remoteServerSettingsPanel.getWorkingServerCopy();
      // A null copy means the form failed validation and the panel already shows why, so no
      // request is sent.
      if(server != null) {
        // Stays disabled until the listener gets a response marked finished, which stops
        // overlapping tests.
        getButton(TEST_CONNECTION_BUTTON_ID).setEnabled(false);
        // Sends both the saved configuration (null when adding) and the edited working copy.
        InfoRequestUtil.checkConnection(IdeRemoting.getInstance(), this.server, server, new InfoRequestListener());
      }
    }
  }
  
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("" + (isNew() ? "Add" : "Edit") + " JRebel remote server");
  }
  
  @Override
  protected void okPressed() {
    // Null means validation failed, the localhost warning was declined, or the URL is a duplicate;
    // the dialog then stays open and shows the message.
    RemoteServerConfiguration saveServer = remoteServerSettingsPanel.getResult();
    if (saveServer != null) {
      if (isNew()) {
        // Newly added servers begin with sync turned on.
        saveServer.setSyncEnabled(true);
        IdeRemoting.getInstance().getConfigurations().added(saveServer);
      } else {
        IdeRemoting.getInstance().getConfigurations().edited(saveServer);
      }
      super.okPressed();
    }
  }
      
  private boolean isNew() {
    return (null == server);
  }
  
  private class InfoRequestListener implements InfoRequestUtil.Listener {
    
    /**
     * Can be called several times for one test; each call replaces the panel message, and only the
     * one with finished set enables the button again.
     */
    public void onResponse(final String message, final boolean isSuccess, final boolean finished) {
      // The response can arrive off the UI thread, so widget updates are moved onto it.
      EclipseUtil.runInUiThread(new Runnable() {
        public void run() {
          if (canShowMessage()) {
            if(isSuccess) {
              remoteServerSettingsPanel.setSuccessMessage(message);
            } else {
              remoteServerSettingsPanel.setErrorMessage(message);
            }
            if(finished) {
              getButton(TEST_CONNECTION_BUTTON_ID).setEnabled(true);
            }
          }
        }

        private boolean canShowMessage() {
          // The dialog may be closed before a response arrives; its disposed widgets must not be
          // touched then.
          if(getDialogArea() == null || getDialogArea().isDisposed()) {
            return false;
          }
          return true;
        }
      });
    }
  }
}
