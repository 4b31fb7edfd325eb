/*
 * Builds a one-column panel saying the JRebel trial has ended, showing the end date from the
 * licence in the status passed in. It offers two buttons, and each press is handed to the dialog
 * controller. The same licensing status supplies the date and is passed on when the second button
 * is pressed.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class PanelTrialExpired extends PanelAbstract {

  private final LicensingStatus licensingStatus;

  public PanelTrialExpired(DialogController controller, LicensingStatus licensingStatus) {
    super(controller);
    this.licensingStatus = licensingStatus;
  }

  @Override
  public Control getControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(1, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    createNewLine(container, 1);
    createLabel(container, "JRebel trial has ended", 200, SWT.DEFAULT);
    // Locale.ENGLISH keeps the month name in English whatever the system locale is. The %1$ index
    // reuses the one date argument three times, giving the full month name, the day without a
    // leading zero and a four-digit year.
    createLabel(container, String.format(
      Locale.ENGLISH, "Your JRebel trial ended on %1$tB %1$te, %1$tY.", licensingStatus.license.getValidUntil()
    ), 120, SWT.DEFAULT);
    return container;
  }

  @Override
  public ButtonData[] getButtonData() {
    ButtonData[] data = {
      new ButtonData("Enter a license", true),
      new ButtonData("Contact us", true)
    };
    return data;
  }

  @Override
  protected void onFirstButton() {
    controller.onButtonEnterALicense(this);
  }

  @Override
  protected void onSecondButton() {
    // Passes on the status this panel was built with, so the controller gets the expired licence.
    controller.onButtonExtendTrial(this, licensingStatus);
  }
}
