/*
 * Drives the JRebel activation dialog by turning its button callbacks into licensing calls. Each
 * activation handler builds an Either result off the calling thread with runInBackground and
 * passes it to handleActivationResult together with the source panel and the dialog. The dialog
 * field is shared by every callback and is read inside deferred runnables, so setDialog must run
 * before any activation button is used. The class also listens to ActivationStatusPoller, and each
 * status update it gets flows through handleLicensingStatus back into the dialog.
 */
package org.zeroturnaround.eclipse.notifications.controllers;

import java.awt.Frame;

import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.ActivationStatusPoller;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseConfirmationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;

public class JRebelActivationDialogController extends JRebelActivationDialogControllerCommon
implements JRebelActivationDialog.Controller, LicensingGetter, ActivationStatusPoller.Listener {

  private final RebelLog log = RebelLog.getInstance(JRebelActivationDialogController.class);
  /**
   * AWT frame that hosts the dialog; it is disposed on cancel and when opening the configuration
   * center.
   */
  private final Frame parent;
  private final Runnable openjcc;
  /**
   * SWT shell whose Display is used to schedule openjcc on the SWT UI thread.
   */
  final Shell swtShell;
  /**
   * Stays null until setDialog is called, and the deferred runnables dereference it.
   */
  private JRebelActivationDialog dialog;

  public JRebelActivationDialogController(Frame parent, Shell swtShell, Runnable openjcc) {
    super();
    this.parent = parent;
    this.swtShell = swtShell;
    this.openjcc = openjcc;
  }

  public void setDialog(JRebelActivationDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onButtonOpenConfigCenter(JRebelLicenseConfirmationPanel source) {
    // asyncExec only queues openjcc, so the frame is disposed right away and openjcc runs later on
    // the SWT display thread.
    getShell().getDisplay().asyncExec(openjcc);
    parent.dispose();
  }

  @Override
  public void onButtonStartTrial_async(final JRebelTrialOnlineActivationPanel source, final TrialRegistrationFormData formData) {
    Runnable r = new Runnable() {

      @Override
      public void run() {
        // The result is copied into a final local below because the anonymous Runnable can only
        // capture a variable that is not reassigned, and this one starts as null.
        Either<String, Licensing.SDKLicenseInfo> activationInfo = null;
        JRebelLicensing engine = getLicensing();
        try {
          activationInfo = activateForFormData(engine, formData);
          final Either<String, Licensing.SDKLicenseInfo> activationInfoTmp = activationInfo;
          runInUI(new Runnable() {
            @Override
            public void run() {
              handleActivationResult(activationInfoTmp, source, dialog);
            }
          });
        } catch (Exception e) {
          // A failure is only logged, so handleActivationResult is not called and the panel
          // receives no result.
          log.error(e);
        }
      }

    };
    runInBackground(r, false, "Activating JRebel", "Running trial activation");
  }

  @Override
  public void onUserOpensLicenseAgreement(final JRebelTrialOnlineActivationPanel source, String defaultLink) {
    BrowserUtil.silentOpenLink(defaultLink);
  }

  /**
   * Text edits are ignored here; the pasted text is read only when onButtonActivate is pressed.
   */
  @Override
  public void onLicenseTextChanged(final JRebelTrialOfflineActivationPanel panel, String text) {
  }

  /**
   * Same flow as the online trial, but activation uses the text pasted into the offline panel.
   */
  @Override
  public void onButtonActivate(final JRebelTrialOfflineActivationPanel panel, final String text) {
    Runnable r = new Runnable() {

      @Override
      public void run() {
        Either<String, Licensing.SDKLicenseInfo> activationInfo = null;
        JRebelLicensing engine = getLicensing();
        try {
          activationInfo = activateForPasted(engine, text);
          final Either<String, Licensing.SDKLicenseInfo> activationInfoTmp = activationInfo;
          runInUI(new Runnable() {
            @Override
            public void run() {
              handleActivationResult(activationInfoTmp, panel, dialog);
            }
          });
        } catch (Exception e) {
          log.error(e);
        }
      }

    };
    runInBackground(r, false, "Activating JRebel", "Running trial activation");
  }

  @Override
  public void onButtonCancel(JRebelLicenseActivationPanel panel) {
    parent.dispose();
  }

  /**
   * Picks the activation call from the mode the panel reports: pasted code, license file, or
   * license server with email.
   */
  @Override
  public void onButtonActivate_async(final JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
    log.trace(" ********* data mode " + data.getMode());
    Runnable r = new Runnable() {

      @Override
      public void run() {
        Either<String, Licensing.SDKLicenseInfo> activationInfo = null;
        JRebelLicensing engine = getLicensing();

        try {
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
            // Any other mode leaves activationInfo null, and that null is what
            // handleActivationResult receives.
            default:
              break;

          }
          final Either<String, Licensing.SDKLicenseInfo> activationInfoTmp = activationInfo;
          runInBackground(new Runnable() {
            @Override
            public void run() {
              handleActivationResult(activationInfoTmp, panel, dialog);
            }
          });


        } catch (Licensing.ActivationException e) {
          // The engine turns the exception into a message the user can read, and that message is
          // later set on the dialog as the error.
          final String extractedErrorMessage = engine.extractMessage(e);
          // For fault code 12 the status also goes through handleLicensingStatus, which registers
          // this controller with the poller; every ActivationException still shows the error in
          // the dialog.
          if(e.getFaultCode() == 12) {
            handleLicensingStatus(new LicensingStatus(new ActivationStatus(e.getFaultCode(), extractedErrorMessage)));
          }
          runInUI(new Runnable() {
            @Override
            public void run() {
              dialog.setLicensingStatus(new LicensingStatus(null, extractedErrorMessage));
            }
          });
        } catch (Exception e) {
          log.error(e);
        }
      }
    };
    runInBackground(r);
  }

  @Override
  public Licensing.SDKLicenseInfo getLicenseInfo() throws Exception {
    // Reads the license from the last status Watcher recorded, not from a new licensing query.
    return Watcher.getLastLicensingStatus().license;
  }

  private Shell getShell() {
    return swtShell;
  }

  /**
   * Logs the status and registers this controller with the poller using that status, then pushes
   * the status into the dialog. Each poller update comes back here through onLicenseStatusUpdate
   * and calls addListener again with the new status.
   */
  protected void handleLicensingStatus(LicensingStatus licensingStatus) {
    RebelLog.getInstance(JRebelActivationDialogController.class).debug("licensingStatus: {} {}", licensingStatus.hasError(), licensingStatus.error);
    ActivationStatusPoller.getInstance(this).addListener(this, licensingStatus);
    // Final copy so the anonymous Runnable can capture the parameter.
    final LicensingStatus finalStatus = licensingStatus;
    runInBackground(new Runnable() {
      @Override
      public void run() {
        dialog.setLicensingStatus(finalStatus);
      }
    });
  }

  @Override
  public IDEContextType getIDEContext() {
    // Always reports the Eclipse context to the shared activation UI.
    return IDEContextType.ECLIPSE;
  }

  @Override
  public JRebelLicensing getLicensing2() {
    // Delegates to JRebel's static licensing accessor.
    return JRebel.getLicensing();
  }

  //Implements ActivationStatusPoller.Listener
  @Override
  public void onLicenseStatusUpdate(LicensingStatus status) {
    // Poller callbacks use the same path as a status produced by a fault-code-12 activation.
    handleLicensingStatus(status);
  }

}
