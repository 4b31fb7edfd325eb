/*
 * Builds and reads the remote server form: name, URL, and a collapsible security section with
 * server password and HTTP Basic credentials. createContents must run first, because every other
 * method uses the widgets it creates. getServerFromInput checks the form, shows the first problem
 * in the shared message label, and fills a configuration. A test copy is always a new object; a
 * saved result edits the passed configuration in place, unless the form is adding a new server.
 * For a saved result only, it also runs the localhost confirmation and the duplicate URL check.
 */
package org.zeroturnaround.eclipse.ui.remoteservers;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.util.ServerConfigurationValidator;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServerSettingsPanel {
  
  /**
   * Null when adding a server; otherwise it supplies the initial field values and is the object
   * updated by getResult.
   */
  private final RemoteServerConfiguration server;
  
  /**
   * One label for errors (red) and success messages (blue) alike, spanning both grid columns.
   */
  private Label errorLabel;
  
  private Text serverNameText;

  private Text serverUrlText;
  
  private Button useServerAuthenticationCheckbox;
  private Text serverAuthenticationPasswordText;

  private Button useHttpBasicAuthenticationCheckbox;
  private Text httpBasicAuthenticationUserText;
  private Text httpBasicAuthenticationPasswordText;

  private ExpandableComposite securitySettingsPanel;

  /**
   * The two-column form composite; setEnabled walks its direct children.
   */
  private Composite parent;
  
  public RemoteServerSettingsPanel(RemoteServerConfiguration server) {
    this.server = server;
  }
  
  public void createContents(Composite outerParent) {
    parent = new Composite(outerParent, SWT.NONE);
    parent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GridLayout layout = new GridLayout(2, false);

    layout.verticalSpacing = 15;
    parent.setLayout(layout);

    errorLabel = createErrorLabel(parent);
    serverNameText = createFormInput(parent, "Server name", false, isNew()?null:server.getName());
    serverUrlText = createFormInput(parent, "Server URL*", false, !isNew() && server.getUrl() != null ? server.getUrl().toString() : "http://");
    // Parses the URL on every keystroke, so "Malformed URL" appears and clears while typing.
    serverUrlText.addModifyListener(e -> validateServerUrl());

    Composite inner = createExpandableSecuritySettings("Security settings");
    // Each checkbox spans both columns, and its input fields follow it in the single-column inner
    // composite.
    useServerAuthenticationCheckbox = createCheckbox(inner, "Server authentication", "Enable authentication and data encryption using a server password.", !isNew() && server.isUseServerAuthentication());
    serverAuthenticationPasswordText = createFormInput(inner, "Password", true, isNew()?null:server.getServerAuthenticationPassword());
    useServerAuthenticationCheckbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateServerAuthenticationInputEnablement();
      }
    });

    useHttpBasicAuthenticationCheckbox = createCheckbox(inner, "HTTP Basic authentication", "Enable HTTP Basic authentication for the remote server using the credentials provided.", !isNew() && server.isUseHttpBasicAuthentication());
    httpBasicAuthenticationUserText = createFormInput(inner, "User", false, isNew()?null:server.getHttpBasicAuthenticationUser());
    httpBasicAuthenticationPasswordText = createFormInput(inner, "Password", true, isNew()?null:server.getHttpBasicAuthenticationPassword());
    useHttpBasicAuthenticationCheckbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateBasicAuthenticationInputEnablement();
      }
    });
    // Sets the initial enabled state of the fields from the checkbox values that were just loaded.
    updateBasicAuthenticationInputEnablement();
    updateServerAuthenticationInputEnablement();

    // Opens the section only when a saved server already uses an authentication option, so those
    // settings are visible.
    if (!isNew() && (server.isUseServerAuthentication() || server.isUseHttpBasicAuthentication()))
      securitySettingsPanel.setExpanded(true);
  }
  
  private Composite createExpandableSecuritySettings(String title) {
    // Disabling the section also collapses it, so setEnabled(false) on the form hides the
    // credential fields.
    securitySettingsPanel = new ExpandableComposite(parent, SWT.NONE, ExpandableComposite.TWISTIE) {
      public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
          setExpanded(false);
        }
      }
    };

    // Spans both columns of the form grid.
    securitySettingsPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
    securitySettingsPanel.setText(title);
    SWTUtil.setFontStyle(securitySettingsPanel, SWT.BOLD);
    Composite inner = new Composite(securitySettingsPanel, SWT.NONE);
    inner.setLayout(new GridLayout(1, false));
    inner.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
    securitySettingsPanel.addExpansionListener(new ExpansionAdapter() {
      public void expansionStateChanged(ExpansionEvent e) {
        // readjust the size of the shell when expandable composite is toggled
        Shell shell = securitySettingsPanel.getShell();
        // The shell is resized to the new preferred size, so expanding grows the dialog and
        // collapsing shrinks it.
        shell.pack(true);
      }
    });
    securitySettingsPanel.setClient(inner);
    return inner;
  }

  private void updateServerAuthenticationInputEnablement() {
    // The password field follows the checkbox; for example, unticking it greys out the field but
    // keeps its text.
    serverAuthenticationPasswordText.setEnabled(useServerAuthenticationCheckbox.getSelection());
  }

  private void updateBasicAuthenticationInputEnablement() {
    httpBasicAuthenticationUserText.setEnabled(useHttpBasicAuthenticationCheckbox.getSelection());
    httpBasicAuthenticationPasswordText.setEnabled(useHttpBasicAuthenticationCheckbox.getSelection());
  }
  
  private static Label createErrorLabel(Composite parent) {
    Label label = new Label(parent, SWT.NONE);
    label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
    label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
    return label;
  }
  
  private static Text createFormInput(Composite parent, String labelText, boolean isPassword, String initialValue) {
    Label label = new Label(parent, SWT.NONE);
    label.setText(labelText);
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false)); 
    Text inputField = new Text(parent, SWT.SINGLE | SWT.BORDER | (isPassword ? SWT.PASSWORD : SWT.NONE));
    inputField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // A null value leaves the field empty, which is the case for every field of a new server.
    if (initialValue != null)
      inputField.setText(initialValue);

    return inputField;
  }
  
  private Button createCheckbox(Composite parent, String labelText, String tooltip, boolean initialValue) {
    Button button = new Button(parent, SWT.CHECK);
    button.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
    button.setText(labelText);
    button.setSelection(initialValue);
    button.setToolTipText(tooltip);
    
    return button;
  }
  
  /**
   * For testing a connection: it validates the form and returns a new object, without the
   * localhost prompt or the uniqueness check, and the edited server stays unchanged.
   */
  public RemoteServerConfiguration getWorkingServerCopy() {
    return getServerFromInput(true);
  }
  
  /**
   * For saving: it adds the localhost confirmation and the duplicate URL check, and updates the
   * edited server in place.
   */
  public RemoteServerConfiguration getResult() {
    return getServerFromInput(false);
  }
  
  private RemoteServerConfiguration getServerFromInput(boolean newCopy) {
    // Clears any earlier message first, so only this call's result is shown.
    setErrorMessage("");
    
    if (!validateFormContent()) {
      return null;
    }
    
    // The localhost check runs first; if the user declines, the uniqueness check is skipped.
    if (!newCopy && (!verifyUsingLocalhost() || !verifyUniqueUrl())) {
      return null;
    }

    RemoteServerConfiguration saveServer = (newCopy || isNew()) ? new RemoteServerConfiguration() : server;

    if (serverNameText != null) {
      saveServer.setName(serverNameText.getText().trim());
    }

    // The URL is parsed again to get the URI; validation has already passed, so this also clears
    // the message label.
    URI url = validateServerUrl();
    if (url != null) {
      saveServer.setUrl(url);
    } else {
      return null;
    }
    
    saveServer.setUseServerAuthentication(useServerAuthenticationCheckbox.getSelection());
    // Passwords and user names are stored even when their checkbox is unticked.
    saveServer.setServerAuthenticationPassword(serverAuthenticationPasswordText.getText());

    saveServer.setUseHttpBasicAuthentication(useHttpBasicAuthenticationCheckbox.getSelection());
    saveServer.setHttpBasicAuthenticationUser(httpBasicAuthenticationUserText.getText());
    saveServer.setHttpBasicAuthenticationPassword(httpBasicAuthenticationPasswordText.getText());

    return saveServer;
  }
  
  private boolean verifyUsingLocalhost() {
    // Asks only when the URL text differs from the saved one, so saving an existing localhost
    // server again does not ask again.
    if (RemoteServerConfiguration.isLocalhostUrl(serverUrlText.getText()) && isServerUrlChanged()) {
      boolean continueWithLocalhost = LocalhostWarningDialog.openQuestion(Display.getDefault().getActiveShell());
      if (!continueWithLocalhost) {
        return false;
      }
    }
    return true;
  }
  
  private boolean verifyUniqueUrl() {
    // An unchanged URL skips the check against the other configured servers.
    if (!isServerUrlChanged()) {
      return true;
    }
    URI url = RemoteServerConfiguration.parseUrl(serverUrlText.getText());
    List<RemoteServerConfiguration> allServers = IdeRemoting.getInstance().getConfigurations().getInstanceServers();
    // A non-null result is a message to show, and the save is blocked.
    String warning = ServerConfigurationValidator.validateServerUriUniqueness(url, server, allServers);
    if (warning != null) {
      setErrorMessage(warning);
      return false;
    }
    return true;
  }
  
  private boolean isServerUrlChanged() {
    if (server != null && serverUrlText.getText().equalsIgnoreCase(server.getUrl().toString())) {
      return false;
    }
    return true;
  }
  
  public void setErrorMessage(String message) {
    errorLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
    setMessageAndPack(message);
  }
  
  public void setSuccessMessage(String message) {
    errorLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
    setMessageAndPack(message);
  }

  private void setMessageAndPack(String message) {
    errorLabel.setText(message);
    // Packing resizes the label to fit the new text; without it a longer message could be cut off
    // at the old width.
    errorLabel.pack();
  }
  
  private URI validateServerUrl() {
    URI url = RemoteServerConfiguration.parseUrl(serverUrlText.getText());
    // The empty string clears an earlier error once the URL parses.
    setErrorMessage(url == null ? "Malformed URL" : "");
    return url;
  }
  
  private boolean isNew() {
    return (null == server);
  }

  /**
   * Checks run in a fixed order: URL, then server password, then Basic credentials. Only the first
   * failure is shown.
   */
  private boolean validateFormContent() {
    if (validateServerUrl() == null) {
      return false;
    }

    if (useServerAuthenticationCheckbox.getSelection() && StringUtils.isEmpty(serverAuthenticationPasswordText.getText())) {
      setErrorMessage("Server security settings are missing!");
      return false;
    }

    // Basic authentication needs both a user and a password; if either is empty, it fails.
    if (useHttpBasicAuthenticationCheckbox.getSelection() && (StringUtils.isEmpty(httpBasicAuthenticationPasswordText.getText()) ||
      StringUtils.isEmpty(httpBasicAuthenticationUserText.getText()))) {
      setErrorMessage("Server security settings are missing!");
      return false;
    }

    return true;
  }

  public void setEnabled(boolean enabled) {
    // Only direct children are changed; the security section collapses through its setEnabled
    // override.
    for (Control control : parent.getChildren()) {
      control.setEnabled(enabled);
    }
    if (enabled) {
      // Turning controls back on would otherwise ignore the checkboxes, so the checkbox-driven
      // state is applied again.
      updateBasicAuthenticationInputEnablement();
      updateServerAuthenticationInputEnablement();
    }
  }
}
