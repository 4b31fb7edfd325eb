/*
 * Shows a modal question dialog with the JRebel image and Proceed/Cancel buttons, and reports
 * whether the user chose Proceed.
 */
package org.zeroturnaround.eclipse.config.ui.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class ConfirmEnableJRebel extends MessageDialog {
  private static final String[] DIALOG_BUTTON_LABELS = {"Proceed", "Cancel"};

  private ConfirmEnableJRebel(Shell parentShell, String title, String message) {
    super(parentShell, title, RebelImage.JREBEL.getImage(), message, MessageDialog.QUESTION, DIALOG_BUTTON_LABELS, 0);
  }


  /**
   * Blocks until the dialog closes; Proceed is button index 0, so Cancel or any other result,
   * including closing the window, gives false.
   */
  public static boolean open(Shell parent, String title, String message) {
    ConfirmEnableJRebel dialog = new ConfirmEnableJRebel(parent, title, message);
    int button = dialog.open();
    if (button == 0) {
      return true;
    } else {
      return false;
    }
  }
}
