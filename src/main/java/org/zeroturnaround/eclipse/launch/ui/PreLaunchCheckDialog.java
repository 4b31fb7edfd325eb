/*
 * Asks the user, just before a launch, whether to start with the JRebel agent, and offers a
 * checkbox to stop asking. The two factories differ only in the message, one for applications and
 * one for servers. openPreLaunchCheck opens the modal dialog and afterwards reads the checkbox
 * state, which the listener from createCustomArea has been copying into a field.
 */
package org.zeroturnaround.eclipse.launch.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class PreLaunchCheckDialog extends MessageDialog {

  private static final String[] DIALOG_BUTTON_LABELS = { "Launch with JRebel agent", "Not this time" };

  private boolean dontCheckAgain;

  private PreLaunchCheckDialog(Shell parentShell, String desc) {
    // Kind 3 is MessageDialog.QUESTION, and default index 0 makes "Launch with JRebel agent" the
    // default button.
    super(parentShell, "Launch with JRebel?", RebelImage.JREBEL.getImage(),
        desc, 3, DIALOG_BUTTON_LABELS, 0);
  }

  public static PreLaunchCheckDialog application(Shell parentShell) {
    return new PreLaunchCheckDialog(parentShell, "You are launching a JRebel-enabled application without the JRebel agent. JRebel will not work without it.");
  }

  public static PreLaunchCheckDialog server(Shell parentShell) {
    return new PreLaunchCheckDialog(parentShell, "You are launching a server with JRebel-enabled projects without the JRebel agent. JRebel will not work without it.");
  }

  public boolean openPreLaunchCheck() {
    int code = open();
    // JFace returns -1 when the window is closed without pressing a button, so the checkbox choice
    // is kept only after a real button press, whichever button it is.
    if (code != -1 && dontCheckAgain) {
      RebelPlugin.getDefault().getPreferenceStore().setValue("jrebelPreLaunchCheck", false);
    }
    // Only button 0 means launch with the agent; "Not this time" (1) and a closed window (-1) both
    // return false.
    if (code == 0) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    final Button dontCheckAgainBtn = new Button(parent, SWT.CHECK);
    dontCheckAgainBtn.setText("Don't perform this check again (you can restore it from Preferences)");
    dontCheckAgainBtn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The state is copied on every toggle because the checkbox widget is disposed once open()
        // returns, so it cannot be read afterwards.
        dontCheckAgain = dontCheckAgainBtn.getSelection();
      }
    });
    return dontCheckAgainBtn;
  }
}
