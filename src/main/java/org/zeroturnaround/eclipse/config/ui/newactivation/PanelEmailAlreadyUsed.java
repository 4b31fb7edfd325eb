/*
 * Shows that a trial email address was already used, with a fixed headline and a message that
 * includes the given email. Its buttons match the expired-trial case in PanelConfirmation: the
 * first hands the stored status to the controller's trial extension, and the second returns to the
 * dialog's first tab to enter a license.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class PanelEmailAlreadyUsed extends PanelAbstract {

  private final LicensingStatus licensingStatus;
  private final String email;

  public PanelEmailAlreadyUsed(DialogController controller, LicensingStatus licensingStatus, String email) {
    super(controller);
    this.licensingStatus = licensingStatus;
    this.email = email;
  }

  @Override
  public Control getControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(2, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    createNewLine(container, 2);

    // first label
    setControlHspan(createLabel(container, "JRebel Trial has ended", 200, -1, SWT.BOLD), 2);

    // second label
    String message = String.format("This email has already been used for a JRebel trial.\n(%s)", email);
    createNewLine(container, 2);
    // The line break here is a plain newline, where PanelConfirmation's matching text uses an HTML
    // break.
    Control control = createLabel(container, message, 100, -1);
    // This layout data replaces whatever createLabel set, so the label fills its cell and spans
    // both grid columns.
    control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

    return container;
  }

  @Override
  public ButtonData[] getButtonData() {
    ButtonData[] data = {
        new ButtonData("Contact us", true),
        new ButtonData("Enter a license", true)
    };
    return data;
  }

  @Override
  protected void onFirstButton() {
    // Uses the status given to the constructor, the same call the expired-trial button makes in
    // PanelConfirmation.
    controller.onButtonExtendTrial(this, licensingStatus);
  }

  @Override
  protected void onSecondButton() {
    dialog.switchToTab(0);
  }

}
