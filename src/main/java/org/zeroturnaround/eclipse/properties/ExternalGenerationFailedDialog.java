/*
 * Shows a warning dialog with a single OK button, telling the user that a project could not be
 * switched to external rebel.xml generation because no JRebel plugin was found for it. The
 * constructor is private, so the static show method is the only way to open the dialog.
 */
package org.zeroturnaround.eclipse.properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class ExternalGenerationFailedDialog extends MessageDialog {

  private ExternalGenerationFailedDialog(Shell shell, String projectName) {
    // OK is the only button label, and index 0 makes it the default button.
    super(shell, "Rebel.xml generation failed", RebelImage.JREBEL.getImage(),
        createMessage(projectName),
        MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);

  }

  /**
   * For a project named demo, the message starts "Cannot switch project demo to external rebel.xml
   * generation."
   */
  private static String createMessage(String projectName) {
    return String.format("Cannot switch project %s to external rebel.xml generation. " +
            "JRebel plugin not found for the project. " +
            "Make sure the plugin is defined in the build script.",
        projectName);
  }

  public static void show(Shell shell, String projectName) {
    // MessageDialog blocks on open by default, so this returns only after the user closes the
    // dialog.
    new ExternalGenerationFailedDialog(shell, projectName).open();
  }
}
