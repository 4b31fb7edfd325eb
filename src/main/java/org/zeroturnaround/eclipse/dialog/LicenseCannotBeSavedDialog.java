/*
 * Shows a question dialog saying the license file could not be saved to the given absolute path,
 * with Save As and Cancel buttons and Save As as the default.
 */
package org.zeroturnaround.eclipse.dialog;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class LicenseCannotBeSavedDialog extends MessageDialog {

  /**
   * MessageDialog reports the pressed button by its index in this array, so 0 means Save As and 1
   * means Cancel.
   */
  private static final String[] DIALOG_BUTTON_LABELS = {
    Messages.LicenseCannotBeSavedDialog_Choice_SaveAs,
    Messages.LicenseCannotBeSavedDialog_Choice_Cancel };

  public LicenseCannotBeSavedDialog(Shell parentShell, final File licFile) {
    super(parentShell, 
        Messages.LicenseCannotBeSavedDialog_DialogTitle,
        RebelImage.JREBEL.getImage(),
        Messages.LicenseCannotBeSavedDialog_Message_LicenseFileCannotBeSavedTo +
        licFile.getAbsolutePath(),
        MessageDialog.QUESTION, 
        DIALOG_BUTTON_LABELS,
        0);
  }
}
