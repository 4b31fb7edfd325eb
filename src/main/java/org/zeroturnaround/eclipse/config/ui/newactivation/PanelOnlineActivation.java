/*
 * Builds the trial-registration form of the activation dialog: five validated text fields and a
 * terms checkbox. Every change to them runs one shared callback that enables the activate button
 * only when all fields validate and the box is ticked. getControl must run before the other
 * methods, because it creates the widgets they read. The first button collects the field texts and
 * the installation GUID into a TrialRegistrationFormData and passes it to the controller.
 * setFieldToInvalid, disableFormFields and enableFormFields let callers mark a single field as
 * rejected, or lock and unlock the whole form.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.PhoneNumberValidator;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.StringLengthValidator;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.ZtEmailValidator;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;

public class PanelOnlineActivation extends PanelAbstract implements JRebelTrialOnlineActivationPanel {

    private FieldTextWithValidator textFirstname;
    private FieldTextWithValidator textLastName;
    private FieldTextWithValidator textEmail;
    private FieldTextWithValidator textPhone;
    private FieldTextWithValidator textCompany;
    private FieldTextWithValidator[] textsAll;
    private Button checkboxTOS;

    public PanelOnlineActivation(DialogController controller) {
        super(controller);
    }

    @Override
    public Control getControl(Composite parent) {

        // make page container
        Composite container = new Composite(parent, SWT.NONE);
        // The grid has three columns, and the intro label and consent row span all hCols so each
        // fills a full row.
        final int hCols = 3;
        final GridLayout containerLayout = new GridLayout(hCols, false);
        containerLayout.marginLeft = 10;
        containerLayout.marginRight = 10;
        container.setLayout(containerLayout);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // info text
        createNewLine(container, hCols);
        Label label = createLabel(container, "Get started with a free 14-day JRebel Trial.", 120, -1, 1);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, hCols, 1));

        // Progress label
        progressLabel = createProgressLabel(container, hCols, parent);
        // The progress label is created here but starts hidden, so a fresh form shows only its
        // inputs.
        progressLabel.hide();

        // Common field change
        final Runnable commonModifyRunnable = this::updateDialogButtons;
        // Pre-filled data is read once here, but only its first and last name are used, copied in
        // the UI-thread task further down.
        final TrialRegistrationFormData formData = TrialRegistrationFormData.preFilled();

        // text inputs
        textFirstname = new FieldTextWithValidator(container, SWT.NONE, "First name", "", new StringLengthValidator(), commonModifyRunnable);
        textLastName = new FieldTextWithValidator(container, SWT.NONE, "Last name", "", new StringLengthValidator(), commonModifyRunnable);
        textEmail = new FieldTextWithValidator(container, SWT.NONE, "Email", "", new ZtEmailValidator(), commonModifyRunnable);
        textPhone = new FieldTextWithValidator(container, SWT.NONE, "Phone", "", new PhoneNumberValidator(), commonModifyRunnable);
        textCompany = new FieldTextWithValidator(container, SWT.NONE, "Company", "", new StringLengthValidator(), commonModifyRunnable);
        // textsAll lets disableFormFields and enableFormFields toggle every field in one loop; a
        // field added above must also be listed here, or it will not be toggled.
        textsAll = new FieldTextWithValidator[]{textFirstname, textLastName, textEmail, textPhone, textCompany};

        ((Text) textFirstname.getMainComponent()).setMessage("First name (required)");
        ((Text) textLastName.getMainComponent()).setMessage("Last name (required)");
        ((Text) textEmail.getMainComponent()).setMessage("Email (required)");
        ((Text) textPhone.getMainComponent()).setMessage("Phone (required)");
        ((Text) textCompany.getMainComponent()).setMessage("Company (required)");

        // consent to being contacted about the evaluation
        createEvalConsentLabel(container, hCols);

        // consent checkbox
        checkboxTOS = createTosCheckbox(container, hCols, commonModifyRunnable);

        // tab order follows the form fields top to bottom
        container.setTabList(new Control[]{
                textFirstname.getMainComponent(),
                textLastName.getMainComponent(),
                textEmail.getMainComponent(),
                textPhone.getMainComponent(),
                textCompany.getMainComponent(),
                checkboxTOS.getParent()
        });

        // Filling is posted through EclipseUtil.runInUiThread; a null or empty name is skipped, so
        // that field keeps its "(required)" hint.
        EclipseUtil.runInUiThread(() -> {
            if (!StringUtils.isEmpty(formData.getFirstName())) {
                textFirstname.setText(formData.getFirstName());
            }
            if (!StringUtils.isEmpty(formData.getLastName())) {
                textLastName.setText(formData.getLastName());
            }
        });

        // Message when an activation is still pending:
        final LicensingStatus licensingStatus = new JRebelLicensingImpl().getLicensingStatus();
        // If the licensing status reports an activation still pending, a message built from that
        // status is shown on the panel.
        if (licensingStatus.isActivationPending()) {
            showMessage(new ActivationPanelMessage(licensingStatus));
        }

        return container;
    }

    /**
     * Adds a full-width row with a 30-pixel top margin holding the consent sentence; selecting its
     * link opens the linked page through BrowserUtil.silentOpenLink, which is called for its
     * silent open.
     */
    private void createEvalConsentLabel(Composite container, final int hCols) {
        final Composite trialConsentContainer = new Composite(container, SWT.NONE);
        trialConsentContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, hCols, 1));
        final GridLayout trialConsentLayout = new GridLayout(hCols, false);
        trialConsentLayout.marginTop = 30;
        trialConsentContainer.setLayout(trialConsentLayout);
        final Link trialConsent = new Link(trialConsentContainer, SWT.NONE);
        trialConsent.setText("By submitting this form, you agree to being contacted with regard to\nJRebel evaluation. <a>More information</a>.");
        trialConsent.addListener(SWT.Selection, e -> BrowserUtil.silentOpenLink("https://jrebel.com/legal/jrebel-eval-data-processing"));
    }

    /**
     * Shared modify callback for every field and the checkbox: it recomputes validity on each
     * change and sets the activate button to match.
     */
    private void updateDialogButtons() {
        dialog.enableActivateButton(isDataValidForActivation());
    }

    @Override
    public ButtonData[] getButtonData() {
        // The single button is built in whatever enabled state isDataValidForActivation returns
        // when the button bar is created.
        return new ButtonData[]{new ButtonData("Activate JRebel", isDataValidForActivation())};
    }

    /**
     * To build the user interface, we need to be able to quickly decide if the data is correct.
     */
    private boolean isDataValidForActivation() {
        // All five validators must pass and the terms checkbox must be selected; one failing field
        // or an unticked box yields false.
        if (textFirstname.isDataValid() &&
                textLastName.isDataValid() &&
                textEmail.isDataValid() &&
                textPhone.isDataValid() &&
                textCompany.isDataValid() &&
                checkboxTOS.getSelection()) {
            return true;
        }
        return false;
    }

    @Override
    public void setFieldToInvalid(String fieldName) {
        // Maps a field key to its input; "organization" maps to the Company field. Any other key
        // is ignored, and a null fieldName throws NullPointerException because equals is called on
        // it.
        if (fieldName.equals("first_name")) {
            this.textFirstname.setInvalid();
        } else if (fieldName.equals("last_name")) {
            this.textLastName.setInvalid();
        } else if (fieldName.equals("phone")) {
            this.textPhone.setInvalid();
        } else if (fieldName.equals("organization")) {
            this.textCompany.setInvalid();
        } else if (fieldName.equals("email")) {
            this.textEmail.setInvalid();
        }
    }

    @Override
    protected void onFirstButton() {
        String firstName = this.textFirstname.getText();
        String lastName = this.textLastName.getText();
        String email = this.textEmail.getText();
        String phone = this.textPhone.getText();
        String company = this.textCompany.getText();

        // A new licensing object supplies the installation GUID that is sent along with the
        // entered data.
        String installationGuid = new JRebelLicensingImpl().getGuid();

        TrialRegistrationFormData formData = new TrialRegistrationFormData(firstName, lastName, email, phone, company, installationGuid);
        // The flag is set first, so it is already true by the time the controller receives the
        // form data.
        underActivation = true;
        controller.onButtonStartTrial_async(this, formData);
    }

    @Override
    public void disableFormFields() {
        for (FieldTextWithValidator text : this.textsAll) {
            text.setEnabled(false);
        }
        this.checkboxTOS.setEnabled(false);
        // The activate button is switched off explicitly, whatever the fields hold, so it cannot
        // stay enabled while the form is locked.
        dialog.enableActivateButton(false);
    }

    @Override
    public void enableFormFields() {
        for (FieldTextWithValidator text : this.textsAll) {
            text.setEnabled(true);
        }
        this.checkboxTOS.setEnabled(true);
        // Instead of plainly enabling the button, its state is recomputed, so an invalid form
        // stays unsubmittable after re-enabling.
        updateDialogButtons();
    }
}
