/*
 * Builds a modal form that collects an issue description, a contact email when the license
 * supplies none, and an optional list of log files, then passes them to
 * EclipseSupportFormInfoProvider as a SupportFormData. createDialogArea stacks one row per helper
 * in a single-column grid, and the provider supplies defaults, text limits and the initial log
 * list. okPressed validates the fields, then sends and closes. A failed check reveals the error
 * row through showError, and any later edit hides it again. The logFiles array is shared by the
 * initial provider list, the "Add other logs..." button and the send step.
 */
package org.zeroturnaround.eclipse.dialog;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.eclipse.jrebel.config.LogLevel;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;

public class JRebelSupportDialog extends Dialog {

  /**
   * This is not the shell size. It is the base for the wrap widths of the description label (700 -
   * 100 = 600) and the log-level link.
   */
  private static final int DIALOG_WIDTH = 700;

  /**
   * The provider supplies the prefilled comment and email, the length limits, the log files and
   * their sizes, and performs the actual sending.
   */
  private final EclipseSupportFormInfoProvider infoProvider = new EclipseSupportFormInfoProvider();

  private Text commentArea;
  private Text emailField;
  /**
   * Starts hidden and excluded from layout, and is shown only while showError has a non-null
   * message.
   */
  private Composite errorArea;
  private Label errorInfoField;
  private Button canSendLogsButton;

  /**
   * Starts as the provider's list in createLogInfoArea and grows through
   * addOtherLogFilesButtonSelected. It is sent only when the "Add logs" box is checked.
   */
  private File[] logFiles;

  private static final String MESSAGE_INVALID_EMAIL = "Invalid email address.";
  private static final String MESSAGE_EMPTY_EMAIL = "Email address is required.";
  private static final String MESSAGE_EMPTY_COMMENT = "Please describe your issue.";

  public JRebelSupportDialog(Shell parentShell) {
    super(parentShell);
    // The open is recorded as soon as the dialog object is built, before any widget exists.
    SupportDialogOnboardingNotifier.recordSupportDialogOpened();
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setImage(RebelImage.JREBEL.getImage());
    newShell.setText("Submit a Support Ticket");
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // create OK button and Cancel buttons
    createButton(parent, IDialogConstants.OK_ID, "Send", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void okPressed() {
    // The checks run in a fixed order and stop at the first failure, so only one message appears.
    // For example, an empty description and a malformed email show only the description error, and
    // focus goes to the description field.
    if (commentArea.getText().trim().isEmpty()) {
      showError(MESSAGE_EMPTY_COMMENT);
      commentArea.setFocus();
      return;
    }
    // The email is checked only when the license gives no address, which is also when the email
    // row is visible.
    if (!infoProvider.isLicenseEmailAvailable()) {
      if (emailField.getText().trim().isEmpty()) {
        showError(MESSAGE_EMPTY_EMAIL);
        emailField.setFocus();
        return;
      }
      if (!EmailValidator.getInstance().isValid(emailField.getText())) {
        showError(MESSAGE_INVALID_EMAIL);
        emailField.setFocus();
        return;
      }
    }
    // Validation has passed, so any error left from an earlier attempt is removed before sending.
    showError(null);
    // When the license email exists, the hidden field's text is ignored and the provider's address
    // is used.
    String email = infoProvider.isLicenseEmailAvailable() ? infoProvider.getEmail() : emailField.getText();
    // An unchecked "Add logs" box sends an empty array rather than null, and the description is
    // trimmed here as well.
    infoProvider.sendSupportTicket(
        new SupportFormData(commentArea.getText().trim(), email, canSendLogsButton.getSelection() ? logFiles : new File[0])
    );
    setReturnCode(Window.OK);
    close();
  }

  /**
   * A null message hides the row and an empty string is put in the label. Visibility and
   * GridData.exclude are switched together so that a hidden row also takes no space. Repacking the
   * shell then grows or shrinks the dialog to fit.
   */
  private void showError(String text) {
    boolean show = text != null;
    errorInfoField.setText(text == null ? "" : text);
    // Resizes the label to the new text so a longer message is not clipped.
    errorInfoField.pack(true);
    errorArea.setVisible(show);
    GridData data = (GridData) errorArea.getLayoutData();
    data.exclude = !show;
    getShell().pack();
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // Each helper appends one row to the single-column body, so the order of these calls is the
    // top-to-bottom order of the form. The error row sits directly under the title.
    Composite area = createCompositeBody(parent);
    createTitleArea(area);
    createErrorArea(area);
    createDescriptonArea(area);
    createLogDescriptionArea(area);
    createCommentArea(area);
    createEmailArea(area);
    createLogInfoArea(area);
    // Comes last because it needs both commentArea and emailField to exist. It is also registered
    // after their initial setText calls.
    addModifyListeners();
    // return the body
    return area;
  }

  private Composite createCompositeBody(Composite parent) {
    Composite area = new Composite(parent, SWT.NONE);
    GridData containerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    area.setLayoutData(containerLayoutData);
    GridLayout containerLayout = new GridLayout(1, false);
    containerLayout.marginTop = 20;
    containerLayout.marginLeft = 20;
    containerLayout.marginRight = 20;
    area.setLayout(containerLayout);
    return area;
  }

  private void createErrorArea(Composite parent) {
    // Two columns: the error icon and then the red message label.
    errorArea = createSegmentedGridContainer(parent, 2);
    new Label(errorArea, SWT.NONE).setImage(RebelImage.MESSAGE_ERROR.getImage());
    errorInfoField = new Label(errorArea, SWT.NONE);
    errorInfoField.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED)); // red color
    GridData data = (GridData) errorArea.getLayoutData();
    data.exclude = true;
    errorArea.setVisible(false);
  }

  private void createTitleArea(Composite parent) {
    Composite container = createSegmentedGridContainer(parent, 1);
    Label label = new Label(container, SWT.NONE);
    label.setText("Submit a Support Ticket");
    SWTUtil.setFontStyle(label, SWT.BOLD);
    SWTUtil.setFontSize(label, 180);
  }

  private void createDescriptonArea(Composite parent) {
    Composite container = createSegmentedGridContainer(parent, 1);
    Label label = new Label(container, SWT.WRAP);
    GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    // A width hint is needed for an SWT.WRAP label to break lines. Here it wraps at 600 pixels
    // instead of widening the dialog.
    layoutData.widthHint = DIALOG_WIDTH - 100;
    label.setLayoutData(layoutData);
    label.setText("Describe your problem for JRebel support. Provide details on what you were working on, how the issue occurred and what you expected to happen.");
  }

  private void createCommentArea(Composite parent) {
    // fillVertical is true, so this row takes the extra height when the dialog is resized.
    Composite container = createSegmentedGridContainer(parent, 2, true);

    Label label = new Label(container, SWT.NONE);
    label.setText("Description");
    label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

    commentArea = new Text(container, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
    commentArea.setTextLimit(infoProvider.getMaxCommentLength());
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Makes the box 14 text lines tall.
    layoutData.heightHint = commentArea.getLineHeight() * 14;
    layoutData.horizontalIndent = 14;
    setFixedWidthLayout(commentArea, layoutData);
    commentArea.setLayoutData(layoutData);
    // Prefilled from the provider. The caret and scroll position are then moved so that the end of
    // a long restored text is visible.
    commentArea.setText(infoProvider.getCommentText());
    commentArea.setSelection(commentArea.getText().length()); // move curser to the end
    commentArea.setTopIndex(commentArea.getLineCount() - 1); // see the tail of the longer text
    // A multi-line Text consumes Tab by default. Setting doit for the tab traversals moves focus
    // to the next or previous control instead of inserting a tab.
    commentArea.addTraverseListener(new TraverseListener() {
      @Override
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
          e.doit = true;
        }
      }
    });
  }

  /**
   * Takes the control's width at the moment of this call. On every later resize it writes that
   * width back into widthHint, so the next layout keeps the control at that width.
   */
  private void setFixedWidthLayout(Control composite, GridData gridData) {
    composite.setLayoutData(gridData);
    int width = composite.getSize().x;
    composite.addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e) {
        gridData.widthHint = width;
      }
    });
  }

  private void createEmailArea(Composite parent) {
    // The container has three columns, although only the label and the field are placed in it.
    Composite container = createSegmentedGridContainer(parent, 3);

    Label label = new Label(container, SWT.NONE);
    label.setText("Your email");
    label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

    emailField = new Text(container, SWT.BORDER);
    emailField.setText(infoProvider.getEmail());
    GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    layoutData.horizontalIndent = 18;
    layoutData.widthHint = 300;
    emailField.setLayoutData(layoutData);
    emailField.setTextLimit(infoProvider.getMaxEmailLength());

    // When the license supplies an address the whole row is hidden and excluded, and okPressed
    // neither checks nor reads the field.
    if (infoProvider.isLicenseEmailAvailable()) {
      // hide email area
      container.setVisible(false);
      ((GridData) container.getLayoutData()).exclude = true;
    }
  }

  private void createLogInfoArea(Composite parent) {
    Composite container = createSegmentedGridContainer(parent, 2);

    canSendLogsButton = new Button(container, SWT.CHECK);
    canSendLogsButton.setText("Add logs");
    canSendLogsButton.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

    // A fixed 105-pixel-high, scrollable list of log links. Expanding in both directions lets the
    // inner container fill the viewport.
    ScrolledComposite scrolledComposite = new ScrolledComposite(container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    scrolledComposite.setLayout(new GridLayout());
    GridData scrolledLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
    scrolledLayoutData.heightHint = 105;
    scrolledComposite.setLayoutData(scrolledLayoutData);
    scrolledComposite.setExpandVertical(true);
    scrolledComposite.setExpandHorizontal(true);

    // The list container's parent is this ScrolledComposite, and addOtherLogFilesButtonSelected
    // relies on that in its cast.
    Composite logsListContainer = createSegmentedGridContainer(scrolledComposite, 1);
    scrolledComposite.setContent(logsListContainer);

    // Fills the first column of the second row, so the button lines up under the list.
    new Label(container, SWT.NONE); // just add an empty area to keep a nice layout
    Button addOtherLogFilesButton = new Button(container, SWT.PUSH);
    addOtherLogFilesButton.setText("Add other logs...");
    addOtherLogFilesButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        addOtherLogFilesButtonSelected(logsListContainer);
      }
    });

    // The for-each requires a non-null array from the provider.
    logFiles = infoProvider.getLogFiles();
    for (File file : logFiles) {
      addLogFileLink(logsListContainer, file);
    }
    // The box starts checked only if the provider found at least one log. With zero files it
    // starts unchecked and the add button starts disabled, and checking the box enables the
    // button.
    canSendLogsButton.setSelection(logFiles.length != 0);
    addOtherLogFilesButton.setEnabled(canSendLogsButton.getSelection());

    canSendLogsButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        addOtherLogFilesButton.setEnabled(canSendLogsButton.getSelection());
      }
    });
  }

  private void addLogFileLink(Composite logsListContainer, final File file) {
    Link link = new Link(logsListContainer, SWT.NONE);
    // The file name becomes the clickable anchor, and the provider's size text follows in
    // parentheses. The tooltip shows the full path.
    link.setText(new StringBuilder()
        .append("<a>").append(file.getName()).append("</a>")
        .append(" (").append(infoProvider.getHumanReadableSize(file)).append(")")
        .toString());
    link.setToolTipText(file.getAbsolutePath());
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens the file with the operating system's associated program.
        Program.launch(file.getAbsolutePath());
      }
    });
  }

  private void createLogDescriptionArea(Composite parent) {
    // When the agent is already logging at TRACE, the hint row is left out entirely.
    if (LogLevel.TRACE.equals(JRebelConfiguration.getDefault().logLevel().getValueOrDefault())) {
      return;
    }

    Composite container = createSegmentedGridContainer(parent, 2);

    Image image = RebelImage.MESSAGE_INFO.getImage();
    new Label(container, SWT.NONE).setImage(image);
    int imageWidth = image.getImageData().width;

    int spaceBetweenIconAndLink = 10;
    Link link = new Link(container, SWT.NONE);
    ((GridLayout) container.getLayout()).horizontalSpacing = spaceBetweenIconAndLink;
    GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    // The hint wraps inside the text width of the form. For example, a 16-pixel icon gives 700 -
    // 16 - 10 - 100 = 574.
    layoutData.widthHint = DIALOG_WIDTH - imageWidth - spaceBetweenIconAndLink - 100;
    link.setLayoutData(layoutData);
    String logLevelText =
        new StringBuilder()
            .append("JRebel Agent log level is set to ")
            .append(infoProvider.getCurrentJRebelLogLevel())
            .append(". Consider <a>enabling ")
            .append("trace level log</a> to provide our engineers with more data. Reproduce the issue to generate new logs.")
            .toString();
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The typed text is stored and the dialog is closed before the configuration page opens,
        // so the input can be offered again the next time the form is opened.
        closeAndStoreContent();
        JRebelConfigCenterProxy.openConfigCenterAdvancedPage();
      }
    });
    link.setText(logLevelText);
    link.setToolTipText(infoProvider.getTooltipHowToChangeLogLevel());
  }

  private void closeAndStoreContent() {
    // The comment is stored untrimmed. The email is stored only when the user had to type it.
    SupportFormInfoProvider.storeComment(commentArea.getText());
    if (!infoProvider.isLicenseEmailAvailable()) {
      SupportFormInfoProvider.storeEmail(emailField.getText());
    }
    close();
  }

  private void onCommentTextChange() {
    // Any edit clears a visible error. The visibility check avoids repacking the shell on every
    // keystroke when no error is shown.
    if (errorArea.isVisible()) {
      showError(null);
    }
  }

  private void onEmailTextChange() {
    if (errorArea.isVisible()) {
      showError(null);
    }
  }

  private Composite createSegmentedGridContainer(Composite parent, int size) {
    return createSegmentedGridContainer(parent, size, false);
  }

  private Composite createSegmentedGridContainer(Composite parent, int size, boolean fillVertical) {
    Composite container = new Composite(parent, SWT.NONE);
    // Each row fills the width. Only rows built with fillVertical also grab spare height.
    container.setLayoutData(new GridData(SWT.FILL, fillVertical ? SWT.FILL : SWT.CENTER, true, fillVertical));
    GridLayout containerLayout = new GridLayout(size, false);
    container.setLayout(containerLayout);
    return container;
  }

  private void addModifyListeners() {
    commentArea.addModifyListener(e -> onCommentTextChange());
    emailField.addModifyListener(e -> onEmailTextChange());
  }

  private void addOtherLogFilesButtonSelected(Composite logsListContainer) {
    // Selects a single file, filtered to .log files by default with an all-files option.
    FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
    fileDialog.setFilterExtensions(new String[] {"*.log", "*.*"});
    fileDialog.setFilterNames(new String[] {"Log files (*.log)", "All files (*.*)"});

    String newFile = fileDialog.open();
    // A cancelled dialog returns null, and nothing changes.
    if (newFile == null) {
      return;
    }
    File file = new File(newFile);
    // Duplicates are found with File.equals, which compares path names. Picking an already listed
    // file is therefore ignored.
    if (ArrayUtils.contains(logFiles, file)) {
      return;
    }
    // ArrayUtils.add returns a new array with the file appended, so the field is reassigned.
    logFiles = ArrayUtils.add(logFiles, file);
    addLogFileLink(logsListContainer, file);
    ScrolledComposite scrolledComposite = (ScrolledComposite) logsListContainer.getParent();
    scrolledComposite.layout(true, true);
    // Updates the minimum size of the scrolled area so scrollbars appear once the links outgrow
    // 105 pixels.
    scrolledComposite.setMinSize(logsListContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    // Scrolls toward the bottom so the new link comes into view. ScrolledComposite limits the
    // origin to the valid range.
    scrolledComposite.setOrigin(0, logsListContainer.getClientArea().height);
  }

}
