/*
 * Builds the last page of the activation dialog, which shows the outcome held in a LicensingStatus
 * and offers follow-up buttons. getControl sorts the status into success, pending, expired or
 * error cases to pick a coloured headline and up to two message lines. getButtonData,
 * onFirstButton and onSecondButton each test the status in the same order, so the label at each
 * button position matches the action run for it. The button logic checks the dialog's license
 * tracker through isValidTrialAndActivated, so the buttons can differ from the text cases.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.Messages;

public class PanelConfirmation extends PanelAbstract {

  private final LicensingStatus licensingStatus;

  /**
   * Group 1 is greedy, so it captures everything from the first quote up to the last quote that
   * comes before " has already been used".
   */
  private static final Pattern EMAIL_PATTERN = Pattern.compile("Email address '(.*)' has already been used");

  public PanelConfirmation(DialogController controller, LicensingStatus licensingStatus) {
    super(controller);
    this.licensingStatus = licensingStatus;
  }

  @Override
  public Control getControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    int hspan = 2;
    GridLayout containerLayout = new GridLayout(hspan, false);
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    container.setLayout(containerLayout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    createNewLine(container, hspan);

    String message1 = null;
    String message2 = null;
    boolean showSuccessText = false;

    // A pending activation counts as success even when the status is neither a valid trial nor
    // valid, and it is tested first inside this branch so its text wins.
    if((licensingStatus.isEvaluation() && licensingStatus.isValid()) || licensingStatus.isActivationPending()) {
      showSuccessText = true;

      if (licensingStatus.isActivationPending()) {
        message1 = "Trial pending email verification. Please complete email verification.";
      }
      else if (dialog.getLicenseTracker().isTrialActivated()) {
        message1 = Messages.getTrialActivatedMessage(licensingStatus);
      }
      else {
        message1 = Messages.getTrialActiveMessage(licensingStatus);
        message2 = "Do you want to change your license?";
      }
    }
    else if(!licensingStatus.isEvaluation() && licensingStatus.isValid()) {
      showSuccessText = true;
      message1 = Messages.getLicenseActivatedMessage(licensingStatus);
    }
    else if(licensingStatus.isEvaluation() && licensingStatus.isExpired()) {
      message1 = Messages.getTrialExpiredMessage(licensingStatus);
    }
    else if(!licensingStatus.isEvaluation() && licensingStatus.isExpired()) {
      message1 = Messages.getLicenseExpiredMessage(licensingStatus);
    }
    else {
      // When there is no error, errorText is null and the matcher gets an empty string, so it is
      // never built on null.
      final String errorText = licensingStatus.hasError() ? licensingStatus.errorMessage.getText() : null;
      final Matcher matcher = EMAIL_PATTERN.matcher(errorText != null ? errorText : "");

      // The already-used message needs both the status code -4 in the raw text and a match of
      // EMAIL_PATTERN; group 1 then supplies the quoted address shown in brackets.
      if(errorText != null && errorText.contains("\"status\":-4") && matcher.find()) {
        message1 = String.format("This email has already been used for a JRebel trial.<br>(%s)", matcher.group(1));
      } else {
        // Any other failure shows the raw error text, or a generic line when the status reports no
        // error.
        message1 = (errorText != null ? errorText : "Error reading license");
      }
    }

    // first label

    if(showSuccessText) {
      if (licensingStatus.isActivationPending()) {
        setControlHspan(createLabel(container, "Account verification pending", 200, new Color(container.getDisplay(), 143, 185, 30), SWT.BOLD), hspan);
      }
      else {
        setControlHspan(createLabel(container, "JRebel activated", 200, new Color(container.getDisplay(), 143, 185, 30), SWT.BOLD), hspan);
      }
    } else {
      // Every case that is not a success, including a paid license that expired or an error, gets
      // this same ended headline.
      setControlHspan(createLabel(container, "JRebel Trial has ended", 200, -1, SWT.BOLD), hspan);
    }

    // second label

    createNewLine(container, hspan);

    // Every branch above assigns message1, so this fallback applies only if a Messages helper
    // returned null.
    if(message1 == null) {
      message1 = "ERROR: message is not available";
    }
    setControlHspan(createLabel(container, message1, 100, -1), hspan);

    // third label

    if(message2 != null) {
      createNewLine(container, hspan);
      setControlHspan(createLabel(container, message2, 100, -1, SWT.BOLD), hspan);
    }

    return container;
  }

  /**
   * This is the first case tested by getButtonData, onFirstButton and onSecondButton. It needs the
   * tracker's activated flag as well as a valid trial status.
   */
  private boolean isValidTrialAndActivated() {
    if(licensingStatus.isValid() && licensingStatus.isEvaluation() && dialog.getLicenseTracker().isTrialActivated()) {
      return true;
    }
    return false;
  }

  /**
   * The array index is the button position: entry 0 is handled by onFirstButton and entry 1 by
   * onSecondButton. Any status not matched by the first three tests gets Buy and Close.
   */
  @Override
  public ButtonData[] getButtonData() {
    if(isValidTrialAndActivated()) {
      return new ButtonData [] {
          new ButtonData("Buy a license", true),
          new ButtonData("Open JRebel Configuration", true)
      };
    } else if(licensingStatus.isValid() && !licensingStatus.isEvaluation()) {
      return new ButtonData [] { new ButtonData("Open JRebel Configuration", true) };
    } else if(licensingStatus.isEvaluation() && licensingStatus.isExpired()) {
      return new ButtonData [] {
          new ButtonData("Contact us", true),
          new ButtonData("Enter a license", true)
      };
    } else {
      return new ButtonData [] {
          new ButtonData("Buy a license", true),
          new ButtonData("Close", true)
      };
    }
  }

  @Override
  protected void onFirstButton() {
    if(isValidTrialAndActivated()) {
      // Opens the pricing page in a browser, then closes the dialog.
      BrowserUtil.silentOpenLink("https://www.vendor.example/products/pricing-request?source=eclipse-config");
      dialog.close();
    } else if(licensingStatus.isValid() && !licensingStatus.isEvaluation()) {
      controller.onButtonOpenConfigCenter(this);
      dialog.close();
    } else if(licensingStatus.isEvaluation() && licensingStatus.isExpired()) {
      // The dialog stays open so the controller can run the trial extension, which the button
      // labels as contact.
      controller.onButtonExtendTrial(this, licensingStatus);
    } else {
      BrowserUtil.silentOpenLink("https://www.vendor.example/products/pricing-request?source=eclipse-config");
      dialog.close();
    }
  }

  @Override
  protected void onSecondButton() {
    if(isValidTrialAndActivated()) {
      controller.onButtonOpenConfigCenter(this);
      dialog.close();
    } else if(licensingStatus.isValid() && !licensingStatus.isEvaluation()) {
      dialog.close();
    } else if(licensingStatus.isEvaluation() && licensingStatus.isExpired()) {
      // Handles "Enter a license" by going back to the dialog's first tab instead of closing.
      dialog.switchToTab(0);
    } else {
      dialog.close();
    }
  }

  /**
   * getButtonData never returns a third entry, and this handler only closes the dialog.
   */
  @Override
  protected void onThirdButton() {
    dialog.close();
  }

}
