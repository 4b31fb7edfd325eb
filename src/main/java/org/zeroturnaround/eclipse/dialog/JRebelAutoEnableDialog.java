package org.zeroturnaround.eclipse.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.nature.enable.AutoEnableState;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Asks if JRebel should be automatically enabled on newly created or imported projects.
 * Also can be used on workspace level, to apply for all workspace projects.
 */
public class JRebelAutoEnableDialog extends MessageDialog {

  private static final Log log = Log.getInstance(JRebelAutoEnableDialog.class);
  private static final String TITLE = "Enable JRebel for projects?";
  private static final String MESSAGE_PROJECT_LINE = "Would you like to enable JRebel for projects created or imported?";
  private static final String MESSAGE_WORKSPACE_LINE = "Would you like to enable JRebel for workspace projects?";
  private static final String MESSAGE_COMMON_LINE = "\n\nThis will generate and store a rebel.xml configuration file.\n"
      + "You can change project settings later from Help > JRebel > Configuration > Projects.";
  private static final String[] DIALOG_BUTTON_LABELS = new String[] {"Enable", "Skip"};

  private final boolean requiresSaving;
  // not final as it will be changed from button eventlistener
  private boolean rememberMyChoiceSelected = false;

  public JRebelAutoEnableDialog(Shell parentShell, String messageLine, boolean rememberChoiceAvailable) {
    super(parentShell,
        TITLE,
        RebelImage.JREBEL.getImage(),
        messageLine + MESSAGE_COMMON_LINE,
        MessageDialog.NONE,
        DIALOG_BUTTON_LABELS, -1);
    // When false, the checkbox is hidden, so rememberMyChoiceSelected stays false.
    this.requiresSaving = rememberChoiceAvailable;
  }

  public static interface DialogOpener {
    int open(MessageDialog dialog);
  }
  public static interface DialogResultCallback {
    void dialogClosed(boolean result);
  }
  /**
   * Every dialog of this class opens through this mutable field. Replacing it changes how all of
   * them are shown and answered.
   */
  public static DialogOpener dialogOpener = new DialogOpener() {
    @Override
    public int open(MessageDialog dialog) {
      return dialog.open();
    }
  };

  /**
   * Asks if JRebel should be enabled for all workspace projects.
   */
  public static void askForWorkspace(Shell parent, DialogResultCallback callback) {
    JRebelAutoEnableDialog dialog = new JRebelAutoEnableDialog(parent, MESSAGE_WORKSPACE_LINE, false);
    // The workspace question never reads or saves the remembered choice.
    callback.dialogClosed(isPositiveAnswer(dialogOpener.open(dialog)));
  }

  /**
   * Asks if JRebel should be enabled for a created or imported project.
   * Answers true immediately, if setting is saved to always enable.
   * Answers false immediately, if setting is saved to never enable.
   * Otherwise asks from user and stores the answer if the user chose to remember it.
   */
  public static void askForNewProject(Shell parent, DialogResultCallback callback) {
    AutoEnableState state = AutoEnableState.fromConfig();
    log.debug("Saved dialog answer state: {}", state);
    switch (state) {
      case NEVER:  callback.dialogClosed(false); break;
      case ALWAYS: callback.dialogClosed(true);  break;
      // Any state other than NEVER or ALWAYS shows the dialog.
      default: callback.dialogClosed(getAnswerAndSaveIfNeeded(parent)); break;
    }
  }

  private static boolean getAnswerAndSaveIfNeeded(Shell parent) {
    JRebelAutoEnableDialog dialog = new JRebelAutoEnableDialog(parent, MESSAGE_PROJECT_LINE, true);
    boolean answer = isPositiveAnswer(dialogOpener.open(dialog));
    // This flag was set by the checkbox listener while the dialog was open. It is still readable
    // after the widgets are disposed.
    if (dialog.rememberMyChoiceSelected) {
      log.debug("Save dialog answer: {}", answer);
      if (answer) {
        AutoEnableState.ALWAYS.save();
      } else {
        AutoEnableState.NEVER.save();
      }
    }
    return answer;
  }

  /**
   * MessageDialog returns the pressed button's index. "Enable" is index 0, which equals Window.OK.
   * "Skip", closing the window or any other code counts as no.
   */
  private static boolean isPositiveAnswer(int ret) {
    return ret == Window.OK;
  }

  @Override
  protected Control createButtonBar(Composite parent) {
    Composite buttonBar = new Composite(parent, SWT.NONE);
    // There are two equal columns: the checkbox on the left and the button group on the right. A
    // hidden checkbox still keeps its column.
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    buttonBar.setLayout(gridLayout);
    buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    Button btn = new Button(buttonBar, SWT.CHECK);
    btn.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));

    btn.setText("Remember my choice (don't ask again)");
    btn.setFont(parent.getFont());
    btn.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            rememberMyChoiceSelected = ((Button) e.widget).getSelection();
          }
        });
    btn.setVisible(requiresSaving);

    Composite buttons = new Composite(buttonBar, SWT.NONE);

    // columns are added as buttons get created
    GridLayout buttonsLayout = new GridLayout(0, true);
    buttonsLayout.marginHeight = 0;
    buttonsLayout.marginWidth = 0;
    buttons.setLayout(buttonsLayout);

    GridData buttonsCompositeLayoutData = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
    buttons.setLayoutData(buttonsCompositeLayoutData);

    buttons.setFont(parent.getFont());

    // The buttons are created inside the nested composite, so they line up at the right end rather
    // than beside the checkbox.
    createButtonsForButtonBar(buttons);

    return buttonBar;
  }
}
