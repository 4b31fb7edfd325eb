package org.zeroturnaround.eclipse.debug.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to restart Eclipse now, for a setting that takes effect only at the next start.
 */
public final class RestartDialog {

  private RestartDialog() {
  }

  /**
   * @return true if the user chose to restart now
   */
  public static boolean openQuestion(Shell shell) {
    return MessageDialog.openQuestion(shell, "Restart Eclipse",
        "The new setting will not take effect until Eclipse is restarted. Restart Eclipse now?");
  }
}
