/*
 * Builds and drives the JRebel remoting section of a project properties page, then saves it. The
 * constructor stores the project, the provider and the message page, then builds every widget into
 * the given composite. A single enablement listener, run once directly at construction, either
 * loads the stored remoting settings or applies default checks. Later it keeps the label and
 * enabled states in step with the remoting checkbox. The edit button opens a list dialog over the
 * global deployment URL list held by RemoteDeploymentURLsManager, commits edits there and writes
 * the chosen URLs, joined by spaces, into a read-only field. performOkOld checks the input, then
 * writes credentials, URLs, keys and sync flags through the provider, and throws the nested
 * exceptions to reject the save.
 */
package org.zeroturnaround.eclipse.properties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.common.Pair;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.dialog.ListMessageDialog;
import org.zeroturnaround.eclipse.dialog.MultiInputDialog;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRemotingProject;
import org.zeroturnaround.eclipse.nature.InvalidURLException;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.RemoteDeploymentURLsManager;

public class JRebelRemotingPropertiesOld {

  /**
   * Shared static logger, used mostly for debug tracing of the URL dialogs.
   */
  static final RebelLog log = RebelLog.getInstance(JRebelRemotingPropertiesOld.class);

  /**
   * Project whose remoting settings are shown and saved; package-private, so anonymous listeners
   * and same-package code can read it.
   */
  final IProject project;
  /**
   * Page whose message area receives key-mismatch errors through setMessage.
   */
  private final PreferencePage messageTarget;

  /**
   * Holds the selected deployment URLs separated by single spaces; only the edit dialog, the
   * first-run load and performDefaultsOld change it, since the user cannot type into it.
   */
  Text txtDeploymentUrl;
  private Text txtPublicKey;
  private Text txtPrivateKey;
  private Button btnRemotingEnabled;
  private Button btnSynchronizeOnBuild;
  private Button btnEncryptConnections;
  private Button btnEditDeploymentURLs;
  /**
   * Gives the project adapter, key pair generation and checking, localhost detection and URL
   * storage; every read and write of stored settings goes through it.
   */
  IRebelRemotingProvider remotingProvider;
  private Button btnGenerateKeyPair;
  private Button btnHttpAuth;
  private Label lblUsername;
  private Text txtUsername;
  private Label lblPassword;
  private Text txtPassword;
  private Button btnDeleteRemoteFilesOnSync;
  /**
   * Kept so performOkOld can reach a shell for its localhost question.
   */
  private Composite parent;

  /**
   * Fields must be set before createContentsOld runs, because its first enablement pass reads
   * project and remotingProvider at once.
   */
  public JRebelRemotingPropertiesOld(Composite composite, IRebelRemotingProvider remotingProvider, final IProject
      project, final PreferencePage messageTarget) {
    this.project = project;
    this.messageTarget = messageTarget;
    this.remotingProvider = remotingProvider;

    createContentsOld(composite);
  }
  
  /**
   * The group uses a three-column GridLayout that fills cells in creation order, so the order of
   * widget creation and each horizontal span (1, 2 or 3) decide the rows; reordering or changing a
   * span shifts every later widget.
   */
  private void createContentsOld(Composite composite) {
    parent = composite;

    // Button for enabling remoting
    btnRemotingEnabled = new Button(composite, SWT.CHECK);
    btnRemotingEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    final String serverHint = Messages.JRebelPropertiesPage_remotingReminder;
    final String btnRemotingEnabledLabel = Messages.JRebelPropertiesPage_enableRemoting;
    // The hint suffix is shown only when remoting is already on; the enablement listener adds or
    // drops it as the checkbox changes.
    final boolean remotingWasEnabled = ProjectHelper.isJRebelRemotingProject(project);
    btnRemotingEnabled.setText(btnRemotingEnabledLabel + (remotingWasEnabled ? serverHint : ""));
    btnRemotingEnabled.setSelection(remotingWasEnabled);

    // Group for other fields
    Group grpJrebelRemoting = new Group(composite, SWT.NONE);
    grpJrebelRemoting.setLayout(new GridLayout(3, false));
    grpJrebelRemoting.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    grpJrebelRemoting.setText(Messages.JRebelPropertiesPage_jrebelRemoting);

    // Label for deployment URL
    Label lblDeploymentUrl = new Label(grpJrebelRemoting, SWT.NONE);
    lblDeploymentUrl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
    lblDeploymentUrl.setText(Messages.JRebelPropertiesPage_deploymentUrl);
    lblDeploymentUrl.setToolTipText(Messages.JRebelPropertiesPage_deploymentUrlTooltip);

    // Text of deployment URL
    txtDeploymentUrl = new Text(grpJrebelRemoting, SWT.BORDER);
    txtDeploymentUrl.setText("");
    txtDeploymentUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    // Read-only, so a URL can enter this field only through the edit dialog below.
    txtDeploymentUrl.setEditable(false);
    //btnEditDeploymentURLs

    btnEditDeploymentURLs = new Button(grpJrebelRemoting, SWT.NONE);
    btnEditDeploymentURLs.setText(Messages.JRebelPropertiesPage_lbl_edit);
    btnEditDeploymentURLs.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        log.debug("widgetSelected edit");
        remotingProvider.getProjectAdapter(project);
        // Splits on runs of spaces to undo the join done on OK; an empty field yields a single
        // empty entry.
        String[] externalForm = txtDeploymentUrl.getText().split(" +");
        final List<String> selectedValuesList = Arrays.asList(externalForm);
        log.debug("selected values "+selectedValuesList);
        final String[] columnNames = new String[] { Messages.JRebelPropertiesPage_lbl_label,
                                                    Messages.JRebelPropertiesPage_lbl_deploymentURL };
        // Each row is {label, url}; only column 1, the URL, is matched against the field.
        String[][] values = RemoteDeploymentURLsManager.getInstance().getCurrentData();
        log.debug("current data "+print2DString(values));
        ArrayList<Integer> selectedValues = new ArrayList<Integer>();
        for(int i=0;i<values.length;++i){
          if (selectedValuesList.contains(values[i][1])){
            selectedValues.add(i);
          }
        }
        ListMessageDialog dialog = new ListMessageDialog(composite.getShell(), 
                                                         Messages.JRebelPropertiesPage_txt_manage_URLs, 
                                                         Messages.JRebelPropertiesPage_txt_manage_URLs_description, 
                                                         columnNames, 
                                                         values,
                                                         ListMessageDialog.toPrimitive(selectedValues.toArray(new Integer[0]))){
          
          @Override
          protected Control createCustomArea(Composite parent) {
            Control ret = super.createCustomArea(parent);
            Composite buttonContainer = new Composite(parent, SWT.NONE);
            buttonContainer.setLayout(new GridLayout(3, false));
            Label manageAllLabel = new Label(buttonContainer, SWT.NONE);
            manageAllLabel.setText(Messages.JRebelPropertiesPage_txt_manage_URLs_globally);
            
            Button button = new Button(buttonContainer, SWT.PUSH);
            button.setText(Messages.JRebelPropertiesPage_lbl_add);
            button.addSelectionListener(new SelectionAdapter() {
              public void widgetSelected(SelectionEvent arg0) {
                log.debug("widgetSelected add");
                final MultiInputDialog labelUrlDialog = new MultiInputDialog(composite.getShell(), 
                                                         Messages.JRebelPropertiesPage_txt_add_deploymentURL, 
                                                         2, 
                                                         columnNames, 
                                                         null, 
                                                         new String[]{"(optional)", "http://"});
                labelUrlDialog.setValidator(new MultiInputDialog.IMultiInputValidator() {
                  // Returns null to accept, or an error text that the dialog shows; the URL is
                  // checked with java.net.URL, so a malformed URL or an unknown scheme is
                  // rejected.
                  public String isValid(String[] newTexts) {

                    if (newTexts==null || newTexts.length<2) {
                      return "Data validation failed: field data is not available.";
                    } else if (newTexts[1].length()==0){
                      return Messages.JRebelPropertiesPage_txt_error_URL_empty;
                    } else {
                      try {
                        new URL(newTexts[1]);
                        return null;
                      } catch (MalformedURLException e) {
                        return e.getClass().getSimpleName()+" - "+e.getMessage();
                      }
                    }
                  }
                });
                
                log.debug("opening add dialog");
                int ans = labelUrlDialog.open();
                log.debug("dialog result "+ans);

                if (ans == Window.OK){
                  String[] labelAndUrl = labelUrlDialog.getValues();
                  
                  log.debug("dialog values "+labelAndUrl[0] + " "+labelAndUrl[1]);
                  try{
                    labelAndUrl[1] = new URL(labelAndUrl[1]).toExternalForm();
                    if (!labelAndUrl[1].endsWith("/")) // ensure a trailing slash
                      labelAndUrl[1]=labelAndUrl[1]+"/";
                  } catch (MalformedURLException e){ 
                    // this validation is done in the dialog as well by the validator (isValid())
                  }
                  addRowIfMissing(labelAndUrl);
                }                 
              }
            });
            Button deleteButton = new Button(buttonContainer, SWT.PUSH);
            deleteButton.setText(Messages.JRebelPropertiesPage_lbl_delete);
            deleteButton.addSelectionListener(new SelectionAdapter() {
              public void widgetSelected(SelectionEvent arg0) {
                removeSelectedRow();
              }
            });            
            
            return ret;
          }
        };
        // Makes the URL column the result column; the selected values used on OK come from it.
        dialog.setResultColumnIndex(1);
        log.debug("opening edit dialog");
        int ans = dialog.open();
        log.debug("dialog result "+ans);
        if (ans == Window.OK){
          // On OK the global list is replaced entirely: cleared, refilled from every dialog row as
          // (url, label), then committed; if getAllData returns null the global list is left as it
          // was, yet the selection still updates the field.
          String[][] dialogData = dialog.getAllData();
          log.debug("dialogData "+dialogData);
          if (dialogData!=null){
            RemoteDeploymentURLsManager.getInstance().clearCurrentData();
            for(String[] data :dialogData){
              log.debug("data: "+data[1]);
              RemoteDeploymentURLsManager.getInstance().addDeploymentURL(data[1], data[0]);
            }
            RemoteDeploymentURLsManager.getInstance().commit();
          }
          log.debug("new selected values "+dialog.getSelectedValues().toString());
          // Joined with single spaces, the form the split on opening expects.
          txtDeploymentUrl.setText(StringUtils.join(dialog.getSelectedValues().iterator(), ' '));
        }
      }

      // Debug formatting only; returns null for null input, and a trailing ", " is left before the
      // closing bracket.
      private String print2DString(String[][] values) {
        if (values==null){
          return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for(final String[] ss : values){
          sb.append(Arrays.asList(ss)).append(", ");
        }
        sb.append(']');
        return sb.toString();
      }
    });
    
    // Check button for data encryption
    btnEncryptConnections = new Button(grpJrebelRemoting, SWT.CHECK);
    btnEncryptConnections.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
    btnEncryptConnections.setText(Messages.JRebelPropertiesPage_encryptData);

    // Button for key pair generation
    btnGenerateKeyPair = new Button(grpJrebelRemoting, SWT.NONE);
    btnGenerateKeyPair.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // In the pair, a is the private key and b the public key, matching the field order.
        Pair<String,String> keyPair = remotingProvider.generateKeyPair();
        txtPrivateKey.setText(keyPair.a);
        txtPublicKey.setText(keyPair.b);
      }
    });
    btnGenerateKeyPair.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
    btnGenerateKeyPair.setText(Messages.JRebelPropertiesPage_generateKeyPair);

    // Label for public key
    Label lblPublicKey = new Label(grpJrebelRemoting, SWT.NONE);
    lblPublicKey.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
    lblPublicKey.setText(Messages.JRebelPropertiesPage_publicKey);

    // Text for public key
    txtPublicKey = new Text(grpJrebelRemoting, SWT.BORDER);
    // Re-checks the pair on each edit; with encryption unchecked the check is skipped and any
    // message is cleared.
    txtPublicKey.addModifyListener(new ModifyListener() {

      public void modifyText(ModifyEvent e) {
        // Short-circuit: verifyKeyPair runs only while the encryption box is checked.
        boolean verified = !btnEncryptConnections.getSelection()
                           || remotingProvider.verifyKeyPair(txtPrivateKey.getText(), txtPublicKey.getText());
        if (!verified) {
          setMessage(Messages.JRebelPropertiesPage_keysDontMatch, PreferencePage.ERROR);
        } else {
          setMessage(null, PreferencePage.NONE);
        }
      }
    });
    // A width hint of 200 stops a long key string from widening the whole page.
    GridData gd_txtPublicKey = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
    gd_txtPublicKey.widthHint = 200;
    txtPublicKey.setLayoutData(gd_txtPublicKey);

    // Label for private key
    Label lblPrivateKey = new Label(grpJrebelRemoting, SWT.NONE);
    lblPrivateKey.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
    lblPrivateKey.setText(Messages.JRebelPropertiesPage_privateKey);

    // Text for private key
    txtPrivateKey = new Text(grpJrebelRemoting, SWT.BORDER);
    GridData gd_txtPrivateKey = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
    gd_txtPrivateKey.widthHint = 200;
    txtPrivateKey.setLayoutData(gd_txtPrivateKey);
    // Same check as on the public key, so editing either field updates the message.
    txtPrivateKey.addModifyListener((new ModifyListener() {

      public void modifyText(ModifyEvent e) {
        boolean verified = !btnEncryptConnections.getSelection()
                           || remotingProvider.verifyKeyPair(txtPrivateKey.getText(), txtPublicKey.getText());
        if (!verified) {
          setMessage(Messages.JRebelPropertiesPage_keysDontMatch, PreferencePage.ERROR);
        } else {
          setMessage(null, PreferencePage.NONE);
        }
      }
    }));

    btnHttpAuth = new Button(grpJrebelRemoting, SWT.CHECK);
    btnHttpAuth.setToolTipText(Messages.JRebelPropertiesPage_tooltipHttpAuthentication);
    btnHttpAuth.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    btnHttpAuth.setText(Messages.JRebelPropertiesPage_httpAuthentication);

    lblUsername = new Label(grpJrebelRemoting, SWT.NONE);
    lblUsername.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
    lblUsername.setText(Messages.JRebelPropertiesPage_username);

    txtUsername = new Text(grpJrebelRemoting, SWT.BORDER);
    txtUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    lblPassword = new Label(grpJrebelRemoting, SWT.NONE);
    lblPassword.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
    lblPassword.setText(Messages.JRebelPropertiesPage_password);

    // SWT.PASSWORD masks typed characters.
    txtPassword = new Text(grpJrebelRemoting, SWT.BORDER | SWT.PASSWORD);
    txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    btnSynchronizeOnBuild = new Button(grpJrebelRemoting, SWT.CHECK);
    btnSynchronizeOnBuild.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    btnSynchronizeOnBuild.setText(Messages.JRebelPropertiesPage_synchronizeOnBuild);

    btnDeleteRemoteFilesOnSync = new Button(grpJrebelRemoting, SWT.CHECK);
    btnDeleteRemoteFilesOnSync.setToolTipText(Messages.JRebelPropertiesPage_tooltipDeleteRemoteFiles);
    btnDeleteRemoteFilesOnSync.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    btnDeleteRemoteFilesOnSync.setText(Messages.JRebelPropertiesPage_deleteRemoteFiles);

    // Only enables or disables the credential fields; their text is kept, and performOkOld ignores
    // it when the box is unchecked.
    btnHttpAuth.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean enabled = btnHttpAuth.getSelection();
        txtUsername.setEnabled(enabled);
        txtPassword.setEnabled(enabled);
      }
    });

    // Only toggles the key widgets; the key texts stay, and performOkOld stores null keys when
    // encryption is off.
    btnEncryptConnections.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean enabled = btnEncryptConnections.getSelection();
        btnGenerateKeyPair.setEnabled(enabled);
        txtPrivateKey.setEnabled(enabled);
        txtPublicKey.setEnabled(enabled);
      }
    });

    // Single place that sets label and enablement for the group; firstRun makes its first call
    // also fill the widgets.
    SelectionAdapter remotingEnabledListener = new SelectionAdapter() {

      // True only during the direct call at the end of createContentsOld, so stored values load
      // once and later toggles never overwrite the user's edits.
      private boolean firstRun = true;

      @Override
      public void widgetSelected(SelectionEvent e) {
        try {
          boolean remotingEnabled = btnRemotingEnabled.getSelection();
          // Remoting already on: fills every field from the project adapter, turning null keys,
          // URLs and credentials into empty text; the encryption and auth boxes are checked when a
          // public key or username is stored.
          if (remotingEnabled && firstRun) {
            btnRemotingEnabled.setText(btnRemotingEnabledLabel + serverHint);
            IRemotingProject remotingProject = remotingProvider.getProjectAdapter(project);
            btnEncryptConnections.setSelection(remotingProject.getPublicKey() != null);
            Pair<String,String> keyPair = remotingProject.getKeyPair();
            txtPrivateKey.setText(keyPair.a != null ? keyPair.a : "");
            txtPublicKey.setText(keyPair.b != null ? keyPair.b : "");
            String remoteUrls = remotingProject.getRemoteUrlsExternalForm();
            txtDeploymentUrl.setText(remoteUrls != null ? remoteUrls : "");
            btnSynchronizeOnBuild.setSelection((remotingProject.isSyncOnBuildEnabled()));
            btnDeleteRemoteFilesOnSync.setSelection((remotingProject.getDeleteFilesOnSync()));
            btnHttpAuth.setSelection(remotingProject.getUsername() != null);
            txtUsername.setText(remotingProject.getUsername() != null ? remotingProject.getUsername() : "");
            txtPassword.setText(remotingProject.getPassword() != null ? remotingProject.getPassword() : "");
          } else if (firstRun) {
            btnRemotingEnabled.setText(btnRemotingEnabledLabel);
            btnEncryptConnections.setSelection(true);
            btnSynchronizeOnBuild.setSelection(true);
            btnDeleteRemoteFilesOnSync.setSelection(true);
          } else if (remotingEnabled) {
            btnRemotingEnabled.setText(btnRemotingEnabledLabel + serverHint);
          } else {
            btnRemotingEnabled.setText(btnRemotingEnabledLabel);
          }
          // Every group widget follows the remoting checkbox; key widgets also need encryption
          // checked and credential fields need auth checked, checked by reading the parents'
          // enabled state set just above.
          txtDeploymentUrl.setEnabled(remotingEnabled);
          btnEncryptConnections.setEnabled(remotingEnabled);
          btnGenerateKeyPair.setEnabled(btnEncryptConnections.isEnabled() && btnEncryptConnections.getSelection());
          txtPrivateKey.setEnabled(btnEncryptConnections.isEnabled() && btnEncryptConnections.getSelection());
          txtPublicKey.setEnabled(btnEncryptConnections.isEnabled() && btnEncryptConnections.getSelection());
          btnHttpAuth.setEnabled(remotingEnabled);
          txtUsername.setEnabled(btnHttpAuth.isEnabled() && btnHttpAuth.getSelection());
          txtPassword.setEnabled(btnHttpAuth.isEnabled() && btnHttpAuth.getSelection());
          btnSynchronizeOnBuild.setEnabled(remotingEnabled);
          btnDeleteRemoteFilesOnSync.setEnabled(remotingEnabled);
          btnEditDeploymentURLs.setEnabled(remotingEnabled);
        } finally {
          firstRun = false;
        }
      }
    };

    // Called with a null event before the listener is registered to set the starting state;
    // widgetSelected never reads the event.
    remotingEnabledListener.widgetSelected(null);
    btnRemotingEnabled.addSelectionListener(remotingEnabledListener);

  }
  
  /**
   * Lets the owning page put keyboard focus on the deployment URL field.
   */
  public void focusOnUrl(){
    txtDeploymentUrl.setFocus();
  }
  
  /**
   * Resets the widgets, with delete-on-sync left checked unlike the other boxes; nothing is stored
   * until performOkOld.
   */
  public void performDefaultsOld() {
    btnRemotingEnabled.setSelection(false);
    btnSynchronizeOnBuild.setSelection(false);
    btnDeleteRemoteFilesOnSync.setSelection(true);
    btnEncryptConnections.setSelection(false);
    txtDeploymentUrl.setText("");
    txtPrivateKey.setText("");
    txtPublicKey.setText("");
    btnHttpAuth.setSelection(false);
    txtUsername.setText("");
    txtPassword.setText("");
    // Fires the enablement listener; firstRun is already false, so it only updates the label and
    // disables the group.
    btnRemotingEnabled.notifyListeners(SWT.Selection, null);
  }
  
  /**
   * Saves in a fixed order: key check, credentials, URLs, then keys and sync flags.
   * InvalidUserInputException means the input was rejected after a message or field reset;
   * FunnyDisposedWhileOkException means the sync checkbox was disposed once URLs were stored.
   */
  public void performOkOld() throws MalformedURLException,
                         InvalidURLException, CoreException,
                         JRebelRemotingPropertiesOld.InvalidUserInputException,
                         FunnyDisposedWhileOkException {
    boolean remotingEnabled = btnRemotingEnabled.getSelection();
    if (remotingEnabled) {
      // Validate Key pair
      boolean encryptionEnabled = btnEncryptConnections.getSelection();
      if (encryptionEnabled) {
        boolean verified = remotingProvider.verifyKeyPair(txtPrivateKey.getText(), txtPublicKey.getText());
        if (!verified) {
          // Shows the error before throwing so the page displays why the save was refused; nothing
          // has been written yet.
          setMessage(Messages.JRebelPropertiesPage_keysDontMatch, PreferencePage.ERROR);
          throw new JRebelRemotingPropertiesOld.InvalidUserInputException();
        }
      }
      // store user data
      boolean httpAuthEnabled = btnHttpAuth.getSelection() && txtUsername.getText().trim().length() > 0;
      if (httpAuthEnabled) {
        remotingProvider.getProjectAdapter(project).setUsername(txtUsername.getText());
        remotingProvider.getProjectAdapter(project).setPassword(txtPassword.getText().length() > 0 ? txtPassword.getText()
                                                                                                  : null);
      } else {
        remotingProvider.getProjectAdapter(project).setUsername(null);
        remotingProvider.getProjectAdapter(project).setPassword(null);
      }

      if (txtDeploymentUrl.getText().length() > 0) {
        // Read before any change so that declining the localhost question can restore the stored
        // URLs.
        URL[] previousValue = remotingProvider.getProjectAdapter(project).getConfiguredRemoteUrls();
        // Local host warning
        String title = org.zeroturnaround.eclipse.jrebel.Messages.remoting_localhost_warning_title;
        String message = org.zeroturnaround.eclipse.jrebel.Messages.remoting_localhost_warning_part1
                         + txtDeploymentUrl.getText()
                         + org.zeroturnaround.eclipse.jrebel.Messages.remoting_localhost_warning_part2;
        // Asks only when the provider reports a new localhost URL; declining resets the field to
        // the stored URLs, or empty if there are none, and aborts before URLs, keys and sync flags
        // are written, though the credentials above are already saved.
        if (remotingProvider.containsNewLocalhost(project, txtDeploymentUrl.getText())
            && !MessageDialog.openQuestion(parent.getShell(),
                                           title,
                                           message)) {
          txtDeploymentUrl.setText(previousValue != null ? remotingProvider.getRemoteUrlsExternalForm(project) : "");
          throw new InvalidUserInputException();
        }
        remotingProvider.setRemoteUrls(project, txtDeploymentUrl.getText(), null);
        // Checked before the checkboxes below are read, since a disposed widget cannot be queried.
        if (btnSynchronizeOnBuild.isDisposed()) {
          throw new FunnyDisposedWhileOkException();
        }
      } else {
        // An empty field clears the project's URLs while remoting enablement is still updated as
        // on.
        remotingProvider.getProjectAdapter(project).setRemoteUrls(null);
        remotingProvider.updateRemotingEnablement(project, true, null, null);
      }

      // Store last edited values
      IRemotingProject remotingProject = remotingProvider.getProjectAdapter(project);
      // With encryption off the stored key pair is cleared, whatever the key fields contain.
      if (encryptionEnabled) {
        remotingProject.setKeyPair(txtPrivateKey.getText(), txtPublicKey.getText());
      } else {
        remotingProject.setKeyPair(null, null);
      }
      remotingProject.setSyncOnBuildEnabled((btnSynchronizeOnBuild.getSelection()));
      remotingProject.setDeleteFilesOnSync(btnDeleteRemoteFilesOnSync.getSelection());

    } else {
      // Don't store remote Urls
      remotingProvider.setRemoteUrls(project, null, null);
    }
  }
  
  /**
   * Forwards to the page, with PreferencePage.ERROR to show a problem and NONE with null to clear
   * it.
   */
  private void setMessage(String message, int error) {
    messageTarget.setMessage(message, error);
  }

  /**
   * Carries no message; it only signals the caller to stop the save because feedback was already
   * given.
   */
  class InvalidUserInputException extends Exception {
  }
  
  /**
   * Signals that widgets were disposed part-way through performOkOld, after URLs were stored but
   * before keys and sync flags were saved.
   */
  class FunnyDisposedWhileOkException extends Exception {
    
  }
  
}
