/*
 * Builds the offline trial activation view: a sign-up link, a progress label that starts hidden,
 * and a multi-line box for the activation code. The Activate button's enabled state comes from
 * that box. It is computed once when getButtonData builds the button, and again on each edit and
 * on re-enable. Pressing Activate hands the raw code text to the controller synchronously.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Single-field panel: a trial sign-up link and a box for the activation code.
 */
public class PanelOfflineActivation extends PanelAbstract implements JRebelTrialOfflineActivationPanel {

  private Text textLicenseCode;

  /**
   * No widgets exist until getControl runs. The other methods read textLicenseCode, so they assume
   * getControl has already been called.
   */
  public PanelOfflineActivation(DialogController controller) {
    super(controller);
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
    Link link = buildLink(container, "Sign up for a free 14-day Trial on JRebel website.", WebLink.getOfflineRegistrationLink(Product.ECLIPSE));
    SWTUtil.setFontSize(link, 120);
    link.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_GREEN));

    progressLabel = createProgressLabel(container, 1, parent);
    progressLabel.hide();

    createLabel(container, "Enter activation code:", 120, -1);
    // Each edit re-evaluates Activate, which is enabled only when the code has a non-whitespace
    // character.
    textLicenseCode = createMultilineText(container, this::updateDialogButtons);

    return container;
  }

  @Override
  public ButtonData[] getButtonData() {
    // Activate starts enabled only if the code box already holds a non-blank value when the dialog
    // asks for its buttons.
    ButtonData[] data = new ButtonData[] {
            new ButtonData("Activate JRebel", isDataValidForActivation())
    };
    return data;
  }

  private boolean isDataValidForActivation() {
    // A code of only spaces trims to length 0, so it counts as empty and Activate stays off.
    if (textLicenseCode.getText().trim().length() != 0) {
      return true;
    }
    return false;
  }

  @Override
  protected void onFirstButton() {
    // The code is passed untrimmed. Only the enablement checks ignore surrounding whitespace.
    controller.onButtonActivate(this, textLicenseCode.getText());
  }

  @Override
  public void disableFormFields() {
    // The inherited fields are disabled first, then the code box. Unlike the license panel, there
    // is no initialization guard here.
    super.disableFormFields();
    textLicenseCode.setEnabled(false);
    // Activate is forced off while disabled. enableFormFields re-derives it from the text.
    dialog.enableActivateButton(false);
  }

  @Override
  public void enableFormFields() {
    super.enableFormFields();
    // The box is enabled again before the button state is recomputed, so a box that already holds
    // a code turns Activate back on at once.
    textLicenseCode.setEnabled(true);
    updateDialogButtons();
  }

  private void updateDialogButtons() {
    dialog.enableActivateButton(StringUtils.isNotBlank(textLicenseCode.getText()));
  }
}
