/*
 * Shows a warning dialog with OK/Cancel asking whether to switch to a JRebel nightly build. Its
 * message comes from the nightly download manager for the given build. getResult opens it and
 * reports whether OK was chosen.
 */
package org.zeroturnaround.eclipse.config.ui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyDto;

public class ConfirmSwitchToNightlyDialog extends MessageDialog {

  private final static String[] okCancel = { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };

  private static final String title = "Switch to JRebel nightly build?";

  public ConfirmSwitchToNightlyDialog(Shell shell, @NotNull NightlyDto dto) {
    // The message comes from a static helper because it has to exist before the super constructor
    // runs.
    super(shell, title, RebelImage.JREBEL.getImage(), createMessage(dto), MessageDialog.WARNING, okCancel, 0);
  }

  private static String createMessage(@NotNull NightlyDto dto) {
    return NightlyDownloadManager.getInstance().getDownloadConfirmationTextForSwt(dto);
  }

  /**
   * Opens the dialog modally on each call; only OK, at index 0, yields true, and any other result
   * yields false.
   */
  public boolean getResult() {
    int button = open();
    if (button == 0) {
      return true;
    } else {
      return false;
    }
  }

}
