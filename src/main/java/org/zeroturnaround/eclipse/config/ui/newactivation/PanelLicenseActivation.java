/*
 * Builds the SWT panel of the JRebel activation dialog. The user picks one of three ways to
 * activate: a team URL plus an email, a license file, or a pasted activation code. The panel also
 * shows the current license status. getControl creates the widgets, fills them from the
 * controller's initial data and registers a license-change listener, which onClose removes. Every
 * radio or text change runs updateSelectedSection and updateDialogButtons. These enable only the
 * chosen mode's fields, set the activate button from that mode's validity, and show or clear a
 * missing-file error. The first button checks the email and hands a Data object to the controller;
 * disableFormFields and enableFormFields lock and unlock the radios meanwhile.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.ZtEmailValidator;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;

public class PanelLicenseActivation extends PanelAbstract implements JRebelLicenseActivationPanel {

  /**
   * Used both to show the missing-file error and to recognize it later, so assertLicenseFileExists
   * clears only this message and never someone else's.
   */
  private static final String ERROR_FILE_NOT_EXISTS = "License file does not exist.";
  /**
   * Status captured when the panel was created; it picks the heading text in getControl and the
   * first button's label, and is never refreshed from the watcher.
   */
  private final LicensingStatus initialLicenseStatus;

  private Button radioChooseLicenseFile;
  private Button radioPasteLicenseCode;
  private Button radioSpecifyLicenseServer;

  private Text textLicenseCode;
  private FileSelectionComponent textLicenseFilePath;
  private Text textLicenseServerPath;
  private Text textLicenseServerEmail;
  /**
   * Horizontal indents in pixels: radios sit flush left, their input fields 20 pixels to the right
   * so they read as belonging to the radio above.
   */
  private int radioIndent = 0;
  private int textBoxIndent = 20;

  private final ZtEmailValidator ztEmailValidator = new ZtEmailValidator(true);
  private final Watcher.Listener licensingListener;
  /**
   * Set at the end of getControl; disableFormFields and enableFormFields do nothing before then
   * because the buttons they touch are still null.
   */
  private boolean isInitialized = false;

  public PanelLicenseActivation(DialogController controller, LicensingStatus initialLicenseStatus) {
    super(controller);
    this.initialLicenseStatus = initialLicenseStatus;
    // Watcher callbacks may arrive off the UI thread, so each new status is passed to the dialog
    // through runInUiThread before touching widgets.
    licensingListener = newStatus -> EclipseUtil.runInUiThread(() -> dialog.setLicensingStatus(newStatus));
  }

  @Override
  public Control getControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);

    final int hCols = 2;
    GridLayout containerLayout = new GridLayout(hCols, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    containerLayout.horizontalSpacing = 0;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // A spacer label spanning both columns; its minimumWidth of 400 keeps the panel from shrinking
    // narrower than that.
    Label newline = new Label(container, SWT.NONE);
    newline.setText("   ");
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, hCols, 1);
    layoutData.minimumWidth = 400;
    newline.setLayoutData(layoutData);

    Label label = new Label(container, SWT.NONE);
    FontData fontData = label.getFont().getFontData()[0];
    // Derives a bold heading font 1.2 times the default height using integer math, e.g. height 9
    // gives 108 / 10 = 10 and height 10 gives 12.
    Font font = new Font(parent.getDisplay(), new FontData(fontData.getName(), fontData.getHeight() * 12 / 10, SWT.BOLD));
    label.setFont(font);
    // SWT fonts hold native resources, so the font is disposed together with the label that owns
    // it.
    label.addListener(SWT.Dispose, event -> font.dispose());
    GridData labelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, hCols, 1);
    label.setLayoutData(labelGridData);

    progressLabel = createProgressLabel(container, hCols, parent);
    progressLabel.hide();

    JRebelLicenseActivationPanel.Data initialData = controller.getInitialData();
    // Chooses the heading and status line. Checks run in order: paid valid license, expired paid
    // license, status still loading, preferred license server with a stored address, and otherwise
    // the plain prompt.
    if (initialLicenseStatus.isValid() && !initialLicenseStatus.isEvaluation()) {
      label.setText("JRebel activated");

      if (initialLicenseStatus.license.getValidUntil() != null) {
        String text = null;
        if (initialLicenseStatus.license.isOfflineLease()) {
          // Locale.ENGLISH keeps month names in English whatever the system locale; offline seats
          // also show the 24-hour time via %tR.
          text = String.format(Locale.ENGLISH, "Your offline seat expires on %1$tB %1$te, %1$tY %1$tR.", initialLicenseStatus.license.getValidUntil());
        } else if (initialLicenseStatus.license.getLicenseSource() != LicenseSource.SERVER) { // Do not show floating server license expiration information.
          text = String.format(Locale.ENGLISH, "Your JRebel license expires on %1$tB %1$te, %1$tY.", initialLicenseStatus.license.getValidUntil());
        }

        if (text != null) {
          progressLabel.setText(text).setIcon(null).setTextColor(SWT.COLOR_BLACK).show();
        }
      }
    } else if (!initialLicenseStatus.isEvaluation() && initialLicenseStatus.isExpired()) {
      label.setText("JRebel has expired");

      if (initialLicenseStatus.license.getValidUntil() != null) {
        progressLabel.setText(String.format(Locale.ENGLISH, "Your JRebel license expired on %1$tB %1$te, %1$tY.", initialLicenseStatus.license.getValidUntil()))
          .setIcon(null).setTextColor(SWT.COLOR_BLACK).show();
      }
    } else if (initialLicenseStatus.isLoading()) {
      // The listener registered below can later replace this loading state through
      // dialog.setLicensingStatus.
      progressLabel.setText("Checking license status...").setIcon(RebelImage.MESSAGE_INFO.getImage()).setTextColor(SWT.COLOR_BLACK).show();
    } else if (LicenseUtils.isPreferredLicenseServer() && !initialData.getLicenseServerAddress().isEmpty()) {
      if (initialLicenseStatus.isValid()) {
        label.setText("JRebel activated");
      } else if (initialLicenseStatus.hasError()) {
        showMessage(new ActivationPanelMessage(initialLicenseStatus));
        if (initialLicenseStatus.isActivationPending()) {
          label.setText("Account verification pending");
        } else {
          // With an error and no pending verification, the heading is hidden and excluded from the
          // grid so it leaves no empty row above the message.
          label.setVisible(false);
          labelGridData.exclude = true;
        }
      }
    } else {
      label.setText("Activate JRebel with:");
    }

    // Creation order fixes the on-screen order: server section first, then file, then activation
    // code.
    createLicenseServerComposite(container, hCols);

    createLicenseFileComposite(container, hCols);

    createActivationCodeComposite(container, hCols);

    createNewLine(container, hCols);

    // Runs before the modify listeners are attached, so filling the fields here does not trigger
    // updateDialogButtons for each setText.
    initWithData(initialData);

    textLicenseCode.addModifyListener(e -> updateDialogButtons());
    textLicenseFilePath.getLocationText().addModifyListener(e -> updateDialogButtons());
    textLicenseServerPath.addModifyListener(e -> updateDialogButtons());
    textLicenseServerEmail.addModifyListener(e -> updateDialogButtons());

    Watcher.getInstance().listenForLicenseChange(licensingListener);
    isInitialized = true;
    return container;
  }

  private void createActivationCodeComposite(Composite container, int hCols) {
    radioPasteLicenseCode = new Button(container, SWT.RADIO);
    radioPasteLicenseCode.setText("Activation code");
    radioPasteLicenseCode.setLayoutData(buildGridDataWithIndent(radioIndent, 0, hCols));

    textLicenseCode = new Text(container, SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
    GridData liceseCodeGridData = new GridData(GridData.FILL_BOTH);
    // Multi-line, wrapping field sized to eight text lines so a long pasted code is visible
    // without resizing.
    liceseCodeGridData.heightHint = textLicenseCode.getLineHeight() * 8; // Show multiple lines at start
    liceseCodeGridData.horizontalIndent = textBoxIndent;
    liceseCodeGridData.horizontalSpan = hCols;
    setFixedWidthLayout(textLicenseCode, liceseCodeGridData);

    radioPasteLicenseCode.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        clearMessage();
        textLicenseCode.setEnabled(radioPasteLicenseCode.getSelection());
        updateSelectedSection();
        updateDialogButtons();
      }

    });
  }

  private void createLicenseFileComposite(Composite container, int hCols) {
    radioChooseLicenseFile = new Button(container, SWT.RADIO);
    radioChooseLicenseFile.setText("License file from the hard drive (jrebel.lic)");
    radioChooseLicenseFile.setLayoutData(buildGridDataWithIndent(radioIndent, 0, hCols));

    textLicenseFilePath = new FileSelectionComponent(container, 0, false, false);
    GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, hCols, 1);
    layoutData.horizontalIndent = textBoxIndent;
    textLicenseFilePath.setLayoutData(layoutData);
    textLicenseFilePath.setFileNameWhenEmpty("jrebel.lic");
    textLicenseFilePath.setFilterNames(new String[] { "JRebel license file (jrebel.lic, *.lic)" });
    textLicenseFilePath.setFilterExtensions(new String[] { "*.lic" });
    setFixedWidthLayout(textLicenseFilePath, layoutData);

    radioChooseLicenseFile.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        clearMessage();
        textLicenseFilePath.setEnabled(radioChooseLicenseFile.getSelection());
        // When the file option is picked with an empty path, it is pre-filled with the default
        // license file if LicenseUtils finds one; a typed path is never overwritten.
        if (radioChooseLicenseFile.getSelection() && textLicenseFilePath.getText().trim().length() == 0) {

          File defaultLicense = LicenseUtils.findDefaultLicenseFile();
          if (defaultLicense != null) {
            textLicenseFilePath.setText(defaultLicense.getAbsolutePath());
          }
        }

        updateSelectedSection();
        updateDialogButtons();
      }

    });
  }

  private void createLicenseServerComposite(Composite container, int hCols) {
    radioSpecifyLicenseServer = new Button(container, SWT.RADIO);
    radioSpecifyLicenseServer.setText("Team URL (connect to online licensing service)");
    radioSpecifyLicenseServer.setLayoutData(buildGridDataWithIndent(radioIndent, 0, 1, 0));

    textLicenseServerPath = new Text(container, SWT.SINGLE | SWT.BORDER);
    textLicenseServerPath.setMessage("Team URL (required)");
    setFixedWidthLayout(textLicenseServerPath, buildGridDataWithIndent(textBoxIndent, 0, hCols));

    textLicenseServerEmail = new Text(container, SWT.SINGLE | SWT.BORDER);
    textLicenseServerEmail.setMessage("Email address (required)");
    setFixedWidthLayout(textLicenseServerEmail, buildGridDataWithIndent(textBoxIndent, 0, hCols));

    radioSpecifyLicenseServer.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Both the URL and the email fields follow the server radio; the email is only checked
        // later, in onFirstButton.
        clearMessage();
        textLicenseServerPath.setEnabled(radioSpecifyLicenseServer.getSelection());
        textLicenseServerEmail.setEnabled(radioSpecifyLicenseServer.getSelection());
        updateSelectedSection();
        updateDialogButtons();
      }
    });
  }

  @Override
  public void onClose() {
    // Removes the listener added in getControl so the watcher stops calling into a closed dialog.
    Watcher.getInstance().removeLicenseChangeListener(licensingListener);
    super.onClose();
  }

  private void updateDialogButtons() {
    // The button is enabled only when the selected mode's input passes its check.
    dialog.enableActivateButton(isDataValidForActivation());
    assertLicenseFileExists();
  }

  /**
   * Copies every stored value into its field regardless of mode, so switching radios later shows
   * the earlier input; then selects exactly the radio matching the stored mode.
   */
  private void initWithData(JRebelLicenseActivationPanel.Data data) {
    textLicenseCode.setText(data.getActivationCodeText());
    if (data.getLicenseFile() != null) {
      textLicenseFilePath.setText(data.getLicenseFile().getAbsolutePath());
    }
    textLicenseServerEmail.setText(data.getEmail());
    textLicenseServerPath.setText(data.getLicenseServerAddress());

    radioPasteLicenseCode.setSelection(false);
    radioChooseLicenseFile.setSelection(false);
    radioSpecifyLicenseServer.setSelection(false);

    switch (data.getMode()) {
      case ACTIVATION_CODE:
        radioPasteLicenseCode.setSelection(true);
        break;
      case LICENSE_FILE:
        radioChooseLicenseFile.setSelection(true);
        if (data.getLicenseFile() == null) {
          // Only in file mode with no stored file is the default license path looked up.
          showDefaultLicenseFilePathIfPossible();
        }
        break;
      case LICENSE_SERVER:
        radioSpecifyLicenseServer.setSelection(true);
        break;
    }

    updateSelectedSection();
  }

  private void showDefaultLicenseFilePathIfPossible() {
    File defaultLicenseFile = LicenseUtils.findDefaultLicenseFile();
    if (defaultLicenseFile != null) {
      textLicenseFilePath.setText(defaultLicenseFile.getAbsolutePath());
    }
  }

  /**
   * Runs only while the file option is selected and enabled, and only for paths ending in ".lic"
   * (case-insensitive). An existing file clears this panel's own error.
   */
  private void assertLicenseFileExists() {
    if (radioChooseLicenseFile.getSelection() && radioChooseLicenseFile.isEnabled()) {
      String filePath = textLicenseFilePath.getText();
      if (filePath.trim().toLowerCase(Locale.ENGLISH).endsWith(".lic")) {
        File licenseFile = new File(filePath);
        if (licenseFile.isFile()) {
          if (ERROR_FILE_NOT_EXISTS.equals(getMessage())) {
            clearMessage();
          }
        } else {
          // only display message if we don't already display something else
          if (getMessage() != null && getMessage().isEmpty()) {
            showMessage(new ActivationPanelMessage(ERROR_FILE_NOT_EXISTS, ActivationPanelMessage.Type.ERROR));
          }
        }
      }
    } else {
      // Leaving file mode, or having it disabled, removes a leftover missing-file error but keeps
      // any other message.
      if (ERROR_FILE_NOT_EXISTS.equals(getMessage())) {
        clearMessage();
      }
    }
  }

  private void updateSelectedSection() {
    // Everything is disabled first; then the fields of the first selected and enabled radio are
    // turned on, checked in the order file, code, server. When disableFormFields has disabled the
    // radios, no branch matches and all fields stay off.
    textLicenseCode.setEnabled(false);
    textLicenseFilePath.setEnabled(false);
    textLicenseServerPath.setEnabled(false);
    textLicenseServerEmail.setEnabled(false);


    if (radioChooseLicenseFile.getSelection() && radioChooseLicenseFile.isEnabled()) {
      textLicenseFilePath.setEnabled(true);
    } else if(radioPasteLicenseCode.getSelection() && radioPasteLicenseCode.isEnabled()) {
      textLicenseCode.setEnabled(true);
    } else if (radioSpecifyLicenseServer.getSelection() && radioSpecifyLicenseServer.isEnabled()) {
      textLicenseServerPath.setEnabled(true);
      textLicenseServerEmail.setEnabled(true);
    }
    assertLicenseFileExists();
  }

  @Override
  public ButtonData[] getButtonData() {
    // A valid non-evaluation license shows "Change license"; evaluation, expired or missing
    // licenses show "Activate JRebel".
    String firstButtonLabel = initialLicenseStatus.isValid() && !initialLicenseStatus.isEvaluation() ? "Change license" : "Activate JRebel";
    return new ButtonData[]{
            new ButtonData(firstButtonLabel, isDataValidForActivation())
    };
  }

  private boolean isDataValidForActivation() {
    // With no radio selected the activate button stays off, which also keeps getSelectedMode from
    // throwing on a click.
    if (radioChooseLicenseFile.getSelection()) {
      return isValidInfoToActivateFromFile();
    }  else if (radioPasteLicenseCode.getSelection()) {
      return isValidForPasted();
    } else if (radioSpecifyLicenseServer.getSelection()) {
      return isValidForLicenseServer();
    } else {
      return false;
    }
  }

  private boolean isValidInfoToActivateFromFile() {
    // Valid only when the trimmed path names an existing regular file; a directory or a blank
    // entry returns false.
    String filePath = textLicenseFilePath.getText().trim();
    if (StringUtils.isEmpty(filePath)) {
      return false;
    }
    File licFile = new File(filePath);
    return licFile.isFile();
  }

  private boolean isValidForPasted() {
    String text = textLicenseCode.getText().trim();
    return !StringUtils.isEmpty(text);
  }

  private boolean isValidForLicenseServer() {
    String licenseServer = textLicenseServerPath.getText().trim();
    boolean validToken = false;
    if (StringUtils.isEmpty(licenseServer)) {
      validToken = false;
    }
    try {
      new URL(licenseServer);
      validToken = true;
    } catch (MalformedURLException e) {
      validToken = false;
    }
    return validToken;
  }

  @Override
  protected void onFirstButton() {
    // Every field is read and packed into Data whatever the mode, so the controller gets all
    // entered values; only the file path is trimmed here.
    String activationCodeText = textLicenseCode.getText();
    File licenseFile = new File(textLicenseFilePath.getText().trim());
    String licenseServerAddress = textLicenseServerPath.getText();
    String email = textLicenseServerEmail.getText();

    JRebelLicenseActivationPanel.Data data = new JRebelLicenseActivationPanel.Data(getSelectedMode(),
            activationCodeText, licenseFile, licenseServerAddress, email, false);

    // Email rules apply only to the server mode. On failure an error message is shown and the
    // method returns before any activation starts.
    if (data.getMode() == JRebelLicenseActivationPanel.Mode.LICENSE_SERVER) {
      if (email.isEmpty()) {
        showMessage(new ActivationPanelMessage("Email address is required.", ActivationPanelMessage.Type.ERROR));
        return;
      } else if (!ztEmailValidator.isValid(email)) {
        showMessage(new ActivationPanelMessage("Invalid email address.", ActivationPanelMessage.Type.ERROR));
        return;
      }
    }

    // Set before the asynchronous call so the activation counts as in progress while the
    // controller works.
    underActivation = true;
    controller.onButtonActivate_async(this, data);
  }

  @NotNull
  private JRebelLicenseActivationPanel.Mode getSelectedMode() {
    if (radioChooseLicenseFile.getSelection()) {
      return JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
    } else if (radioPasteLicenseCode.getSelection()) {
      return JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
    } else if (radioSpecifyLicenseServer.getSelection()) {
      return JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
    } else {
      // Reached only when no radio is selected.
      throw new IllegalStateException("Could not detect activation mode");
    }
  }

  @Override
  protected void onSecondButton() {
    // The second button cancels through the controller.
    controller.onButtonCancel(this);
  }

  @Override
  public void disableFormFields() {
    if (isInitialized) {
      radioPasteLicenseCode.setEnabled(false);
      radioChooseLicenseFile.setEnabled(false);
      radioSpecifyLicenseServer.setEnabled(false);
      // Re-running updateSelectedSection with the radios disabled turns every input field off as
      // well.
      updateSelectedSection();
      dialog.enableActivateButton(false);
    }
  }

  @Override
  public void enableFormFields() {
    if (isInitialized) {
      radioPasteLicenseCode.setEnabled(true);
      radioChooseLicenseFile.setEnabled(true);
      radioSpecifyLicenseServer.setEnabled(true);
      updateSelectedSection();
      // Unlike disableFormFields, the activate button is recomputed from the current input rather
      // than forced on.
      dialog.enableActivateButton(isDataValidForActivation());
    }
  }
}
