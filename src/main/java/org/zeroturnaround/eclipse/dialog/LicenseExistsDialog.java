/*
 * Shows a question dialog saying the license file already exists at the given absolute path and
 * asking whether to overwrite it, with Yes as the default button.
 */
package org.zeroturnaround.eclipse.dialog;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class LicenseExistsDialog extends MessageDialog {
  
  /**
   * The open result is the index into this array: 0 is Yes, 1 is Save As and 2 is No.
   */
  private static final String[] DIALOG_BUTTON_LABELS = {
    Messages.LicenseExistsDialog_Choice_Yes,
    Messages.LicenseExistsDialog_Choice_SaveAs,
    Messages.LicenseExistsDialog_Choice_No };

  public LicenseExistsDialog(Shell parentShell, final File licFile) {
    super(parentShell, 
        Messages.LicenseExistsDialog_DialogTitle,
        RebelImage.JREBEL.getImage(),
        Messages.LicenseExistsDialog_LicenseFile + licFile.getAbsolutePath() +
        Messages.LicenseExistsDialog_AlreadyExists_AskToOverwrite,
        MessageDialog.QUESTION, 
        DIALOG_BUTTON_LABELS,
        0);
  }

}
