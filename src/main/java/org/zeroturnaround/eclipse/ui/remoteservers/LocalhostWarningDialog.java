/*
 * Shows a yes/no warning before a localhost URL is saved as a remote server. openQuestion builds
 * the dialog, blocks in open() until a button is pressed, and turns the returned button index into
 * a boolean. createMessageArea draws its own formatted text instead of the standard message
 * string.
 */
package org.zeroturnaround.eclipse.ui.remoteservers;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

public class LocalhostWarningDialog extends MessageDialog {
  
  /**
   * Button order decides the return values of open(): Yes is index 0 and No is index 1, and
   * openQuestion depends on Yes being 0.
   */
  private static final String[] yesNo = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };

  private LocalhostWarningDialog(Shell shell) {
    // The message is null because createMessageArea supplies the text itself; the final 0 makes
    // Yes the default button.
    super(shell, "Using localhost as remote server", RebelImage.JREBEL_CLOUD.getImage(), null, MessageDialog.WARNING, yesNo, 0);
  }
  
  @Override
  protected Control createMessageArea(Composite composite) {
    Image image= getImage();
    if (image != null) {
      imageLabel= new Label(composite, SWT.NULL);
      
      // Gives the image the label's background so transparent areas blend with the dialog.
      image.setBackground(imageLabel.getBackground());
      imageLabel.setImage(image);
      GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
    }
    ZtLabel label = new ZtLabel(composite);
    label.text("Are you sure you want to add localhost as a remote server?").newline().newline();
    label.text("JRebel remote servers feature is to be used with virtual machines and remote servers.").newline().newline();
    label.text("Open").bold("Startup > Run via IDE\u200b").text("or").bold("Startup > Run locally from command line\u200b").text("to").newline();
    label.text("configure a local server.");
    // Returns the parent composite rather than the label; the caller only needs a control that
    // holds the message area.
    return composite;
  }
  
  /**
   * Opens dialog.
   * 
   * @return true if user pressed "Yes", false otherwise.
   */
  public static boolean openQuestion(Shell shell) {
    LocalhostWarningDialog dialog = new LocalhostWarningDialog(shell);
    int button = dialog.open();
    // Any other result, such as No (1) or a window closed without a button, gives false.
    if (0 == button) // yes button
      return true;
    return false;
  }
}
