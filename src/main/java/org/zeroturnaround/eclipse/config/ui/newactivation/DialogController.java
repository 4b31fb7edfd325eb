/*
 * Runs the activation dialog: each activation handler puts an in-progress message on its panel,
 * runs the matching activation call (trial form, pasted text, license file or license server) as
 * background work, then passes the resulting status, the panel and the dialog to
 * handleActivationResult. The dialog must be given through setDialog before any handler runs,
 * because handlers close it, switch its tab or push status into it. Status updates come from the
 * shared ActivationStatusPoller: handleLicensingStatus registers this controller as a listener and
 * forwards each status to the dialog, and onDialogClosed unregisters it. Link buttons open URLs
 * through BrowserUtil.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.ActivationStatusPoller;
import org.zeroturnaround.eclipse.notifications.controllers.JRebelActivationDialogControllerCommon;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class DialogController extends JRebelActivationDialogControllerCommon implements LicensingGetter, ActivationStatusPoller.Listener {

  private static final Log log = Log.getInstance(DialogController.class);

  /**
   * Dialog reference needed for switching panels depending on the state of the dialog.
   */
  private ActivationDialogNew dialog;

  /**
   * Swt shell.
   */
  final Shell swtShell;

  /**
   * Constructor.
   */
  public DialogController(Shell swtShell) {
    // Kept so getShell can reach the SWT display for asynchronous UI work.
    this.swtShell = swtShell;
  }

  /**
   * Used for making some changes to dialog.
   */
  public void setDialog(ActivationDialogNew dialog) {
    this.dialog = dialog;
  }

  /**
   * The preference is saved first, then opening the startup configuration is queued with
   * asyncExec, so the dialog closes before the configuration view opens on the UI thread.
   */
  public void onButtonOpenConfigCenter(PanelConfirmation source) {
    PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
    // open the JRebel startup configuration in the active workbench window
    getShell().getDisplay().asyncExec(new Runnable() {

      @Override
      public void run() {
        JRebelConfigCenter.openStartup(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
      }
    });
    dialog.close();
  }

  /**
   * The progress message is shown before the background job starts, so the panel shows it during
   * the whole activation; the result is then handed back through runInUI.
   */
  public void onButtonStartTrial_async(final PanelOnlineActivation panel, final TrialRegistrationFormData formData) {
    log.trace("DialogController.onButtonStartTrial_async() " + formData.toString());

    panel.showMessage(new ActivationPanelMessage("JRebel activation in process", ActivationPanelMessage.Type.IN_PROGRESS));

    Runnable r = new Runnable() {

      @Override
      public void run() {
        LicensingStatus activationInfo = null;

        JRebelLicensing engine = getLicensing();
        try {
          activationInfo = activateForFormData(engine, formData);
          // activationInfo is assigned twice, so it cannot be captured by the anonymous Runnable;
          // this final copy is captured instead.
          final LicensingStatus activationInfoTmp = activationInfo;

          runInUI(new Runnable() {

            @Override
            public void run() {
              handleActivationResult(activationInfoTmp, panel, dialog);
            }
          });
        }
        catch (Exception e) {
        }
      }
    };

    runInBackground(r, false, "Activating JRebel", "Running trial activation");
  }

  public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, final String defaultLink) {
    BrowserUtil.silentOpenLink(defaultLink);
  }

  public void onLicenseTextChanged(JRebelTrialOfflineActivationPanel panel, String text) {
  }

  /**
   * Same flow as the trial form handler, but activation uses the pasted text through
   * activateForPasted.
   */
  public void onButtonActivate(final PanelOfflineActivation panel, final String text) {
    panel.showMessage(new ActivationPanelMessage("JRebel activation in process", ActivationPanelMessage.Type.IN_PROGRESS));

    Runnable r = new Runnable() {

      @Override
      public void run() {
        LicensingStatus activationInfo = null;

        JRebelLicensing engine = getLicensing();
        try {
          activationInfo = activateForPasted(engine, text);
          final LicensingStatus activationInfoTmp = activationInfo;

          runInUI(new Runnable() {

            @Override
            public void run() {
              handleActivationResult(activationInfoTmp, panel, dialog);
            }
          });
        }
        catch (Exception e) {
        }
      }
    };

    runInBackground(r, false, "Activating JRebel", "Running trial activation");
  }

  /**
   * Cancel only closes the dialog; no licensing call is made.
   */
  public void onButtonCancel(PanelLicenseActivation panel) {
    dialog.close();
  }

  /**
   * The mode chosen on the license panel picks which activation call runs in the background job.
   */
  public void onButtonActivate_async(final PanelLicenseActivation panel, final JRebelLicenseActivationPanel.Data data) {
    log.trace(" ********* data mode " + data.getMode());
    panel.showMessage(new ActivationPanelMessage("JRebel activation in process", ActivationPanelMessage.Type.IN_PROGRESS));

    Runnable r = new Runnable() {

      @Override
      public void run() {
        LicensingStatus activationInfo = null;

        JRebelLicensing engine = getLicensing();

        switch (data.getMode()) {
          case ACTIVATION_CODE:
            activationInfo = activateForPasted(engine, data.getActivationCodeText());
            break;
          case LICENSE_FILE:
            activationInfo = activateForFile(engine, data.getLicenseFile());
            break;
          case LICENSE_SERVER:
            activationInfo = activateForLicenseServer(engine, data.getLicenseServerAddress(), data.getEmail());
            break;
          // For any other mode no activation call runs, and activationInfo stays null when it is
          // passed to handleActivationResult.
          default:
            break;
        }
        // Final copy so the nested Runnable can capture the status picked by the switch.
        final LicensingStatus activationInfoTmp = activationInfo;

        runInBackground(new Runnable() {

          @Override
          public void run() {
            handleActivationResult(activationInfoTmp, panel, dialog);
          }
        });
      }
    };

    runInBackground(r);
  }

  /**
   * Returns the last licensing info recorded by Watcher and makes no new licensing request.
   */
  public Licensing.SDKLicenseInfo getLicenseInfo() throws Exception {
    return Watcher.getLastLicensingInfo();
  }

  public void onButtonEnterALicense(PanelTrialExpired panelTrialExpired) {
    // Switches the dialog to the tab at index 1.
    dialog.switchToTab(1);
  }

  public void onButtonExtendTrial(IPanel panelTrialExpired, LicensingStatus licensingStatus) {
    // The link is built from the given licensing status, so the opened URL can vary with that
    // status.
    openLink(WebLink.getJrebelExtendTrialLink(licensingStatus));
  }

  private void openLink(String url) {
    BrowserUtil.silentOpenLink(url);
  }

  /**
   * @return swt shell
   */
  private Shell getShell() {
    return swtShell;
  }

  /**
   * Each call adds this controller to the poller with the given status and then sends the status
   * to the dialog as a background job; getInstance receives this controller as its
   * LicensingGetter.
   */
  protected void handleLicensingStatus(final LicensingStatus licensingStatus) {
    log.info("licensingStatus: {} {}", licensingStatus.hasError(), licensingStatus.error);
    ActivationStatusPoller.getInstance(this).addListener(this, licensingStatus);

    final LicensingStatus finalStatus = licensingStatus;
    runInBackground(new Runnable() {

      @Override
      public void run() {
        dialog.setLicensingStatus(finalStatus);
      }
    });
  }

  @Override
  public JRebelLicensing getLicensing2() {
    // The engine comes from JRebel.getEmbeddedLicensing each time it is requested.
    return JRebel.getEmbeddedLicensing();
  }

  @Override
  public void onLicenseStatusUpdate(LicensingStatus status) {
    // Poller updates take the same path as a direct status change, so the dialog receives each new
    // status.
    handleLicensingStatus(status);
  }

  public void onDialogClosed() {
    // Pairs with the addListener call in handleLicensingStatus, so the poller stops reporting to
    // this controller once the dialog is closed.
    ActivationStatusPoller.getInstance(this).removeListener(this);
  }

}
