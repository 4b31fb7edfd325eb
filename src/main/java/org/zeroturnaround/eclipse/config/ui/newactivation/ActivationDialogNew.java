/*
 * Shows JRebel license activation panels in a dialog with at most two tabs, a license tab and a
 * trial tab, chosen from the LicensingStatus given at creation. tabItems and tabPanels are
 * parallel lists kept index-aligned, and the selected panel supplies the labels, enablement and
 * visibility of the two bottom buttons and receives their presses. setLicensingStatus takes later
 * status updates and, on the UI thread, shows errors or selects and disables tabs and swaps in a
 * confirmation panel. open suspends license notifications; close resumes them, notifies the
 * controller and closes each panel.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;

/**
 * Dialog with tabs
 */
public class ActivationDialogNew extends Dialog {

  private static final String                  HAVE_LICENSE_LABEL                   = "Team evaluation or commercial license";

  private static final String                  TRY_JREBEL_LABEL                     = "Individual trial";

  /**
   * Group 1 captures the email address, which is passed on to the email-already-used panel.
   */
  private static final Pattern                 PATTERN_EMAIL_ADDRESS_ALREADY_USED   = Pattern
      .compile("Email address '(.*)' has already been used");

  private final JRebelConfiguration            configuration                        = JRebelConfiguration.getDefault();

  /**
   * Ids start above CLIENT_ID so they do not collide with JFace's standard button ids.
   */
  public static final int                      buttonAID                            = IDialogConstants.CLIENT_ID + 1;

  public static final int                      buttonBID                            = IDialogConstants.CLIENT_ID + 2;

  public static final int                      buttonCID                            = IDialogConstants.CLIENT_ID + 3;

  private static final Log                     log                                  = Log.getInstance(ActivationDialogNew.class);

  private static final ConsoleLog              consoleLog                           = ConsoleLog.getInstance(ActivationDialogNew.class);

  /**
   * Element 0 is button A and element 1 is button B; the array stays null until the button bar is
   * created.
   */
  private Button[]                             dialogButtons;

  private TabFolder                            tabFolder;

  /**
   * Index i of tabItems always holds the tab whose panel is at index i of tabPanels; addTab and
   * switchToPanel update both together.
   */
  private final List<TabItem>                  tabItems                             = new ArrayList<>();

  private final List<PanelAbstract>            tabPanels                            = new ArrayList<>();

  private DialogController                     controller;

  private LicensingStatus                      licensingStatus;

  /**
   * Built from the status passed to the constructor; each later status is compared against that
   * initial one.
   */
  private final LicenseChangeTracker           licenseTracker;

  public ActivationDialogNew(Shell parentShell, LicensingStatus licensingStatus) {
    super(parentShell);
    log.trace("ActivationDialogNew.ActivationDialogNew()");
    this.licensingStatus = licensingStatus;
    this.licenseTracker = new LicenseChangeTracker(licensingStatus);
    trace(licensingStatus);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    log.trace("ActivationDialogNew.configureShell()");
    newShell.setImage(RebelImage.JREBEL.getImage());
    newShell.setText("JRebel Activation Details");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    log.trace("ActivationDialogNew.createDialogArea() {}", parent);
    final Composite area = (Composite) super.createDialogArea(parent);
    
    // Created before the tabs because every panel constructor takes the controller.
    controller = new DialogController(getShell());
    controller.setDialog(this);

    configuration.init();

    tabFolder = new TabFolder(area, SWT.NONE);
    // JFace creates the dialog area before the button bar, so dialogButtons is still null here and
    // the first label update happens in createButtonsForButtonBar.
    createInitialTabs();

    tabFolder.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent event) {
        // When clicking on another tab, set correct labels for buttons
        updateButtonLabelsAndVisibility();
      }

    });

    return area;
  }

  @Override
  public int open() {
    // Notifier should not alert new notifications until window is closed
    LicenseNotifier.getInstance().suspendNewNotifications();
    return super.open();
  }

  @Override
  public boolean close() {
    log.trace("ActivationDialogNew.close()");
    // Resume notifications
    LicenseNotifier.getInstance().resumeNewNotifications();
    // The controller is null if the dialog is closed before its area was created.
    if (controller != null) {
      controller.onDialogClosed();
    } else {
      log.error("dialog controller is null");
    }
    for (PanelAbstract tab : tabPanels) {
      // Each panel is closed inside its own try, so one failing panel does not stop the others or
      // super.close().
      try {
        tab.onClose();
      } catch (Exception e) {
        log.debug("Tab close error: {}", tab, e);
      }
    }
    return super.close();
  }

  private void createInitialTabs() {
    // Because && binds tighter than ||, this reads (not expired and not valid) or evaluation. An
    // expired commercial license fails both parts and gets only the license tab. A valid
    // evaluation license, or one awaiting verification, gets a license tab plus a confirmation
    // tab. Otherwise the trial tab is an expired-trial confirmation, an online trial form, or an
    // offline trial form.
    if ((!licensingStatus.isExpired()) && (!licensingStatus.isValid()) || licensingStatus.isEvaluation()) {
      // No license, or an evaluation license
      if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
        // SEAT trial
        addTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
        addTab(TRY_JREBEL_LABEL, new PanelConfirmation(controller, licensingStatus));
      } else {
        if (licensingStatus.isActivationPending()) {

          // SEAT trial, awaiting for email verification
          addTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
          addTab(TRY_JREBEL_LABEL, new PanelConfirmation(controller, licensingStatus));

        } else {

          if ((Watcher.getInstance().getLicensing().isTrialFootprintDetected(false)) && isTrialLicenseExpired()) {
            // License expired
            addTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
            // A synthetic status carrying only the expiry message replaces the real one for this
            // panel.
            addTab(TRY_JREBEL_LABEL, new PanelConfirmation(controller, new LicensingStatus(null, new LicensingMessage(
                "Trial License expired."))));
          } else {
            if (controller.isTrialRegistrationAvailable()) {
              // Online individual trial
              addTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
              addTab(TRY_JREBEL_LABEL, new PanelOnlineActivation(controller));
            } else {
              // Offline individual trial
              addTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
              addTab(TRY_JREBEL_LABEL, new PanelOfflineActivation(controller));
            }
          }
        }
      }
    } else {
      // Non-evaluation license, valid or expired
      addTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
    }
  }

  private boolean isTrialLicenseExpired() {
    final Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    // A missing detected end date counts as not expired; the result is true only for a date
    // strictly before now.
    if (detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance())) {
      return true;
    }
    return false;
  }

  private void addTab(String label, PanelAbstract panel) {
    // The name is set first because the tab text is read back from the panel; appending to both
    // lists keeps their indexes aligned.
    panel.setNameForPanel(label);
    final TabItem newTabItem = new TabItem(tabFolder, SWT.NONE);
    panel.setDialog(this);
    newTabItem.setText(panel.getNameForPanel());
    newTabItem.setControl(panel.getControl(tabFolder));
    tabItems.add(newTabItem);
    tabPanels.add(panel);
  }

  private void updateButtonLabelsAndVisibility() {
    if (dialogButtons == null) {
      return;
    }

    // Button i takes data[i]; buttons past the data length are hidden. For example, one ButtonData
    // entry shows button A with that label and hides B, and null data hides both.
    final ButtonData[] data = getCurrentTabPanel().getButtonData();

    int i = 0;

    for (Button theButton : dialogButtons) {
      if (data != null && data.length > i) {
        // we have data. label and enabled/disabled status

        theButton.setText(data[i].getLabel());
        theButton.setEnabled(data[i].isEnabled());
        theButton.setVisible(true);
      } else {
        theButton.setVisible(false);
      }

      i++;
    }
  }

  public int getSelectedTabIndex() {
    return tabFolder.getSelectionIndex();
  }

  public void switchToEmailAlreadyUsedPanel(String email) {
    switchToPanel(new PanelEmailAlreadyUsed(controller, licensingStatus, email), true);
  }

  public void switchToConfirmation() {
    log.trace("ActivationDialogNew.switchToConfirmation()");
    log.trace("is trial " + licensingStatus.isEvaluation());
    log.trace("number of tabs " + tabFolder.getItemCount());
    switchToPanel(new PanelConfirmation(controller, licensingStatus), true);
    // only one tab exists: show it as the trial tab and add the license tab
    if ((tabFolder.getItemCount() == 1) && licensingStatus.isEvaluation()) {
      tabPanels.get(0).setNameForPanel(TRY_JREBEL_LABEL);
      addTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
    }
  }

  /**
   * The replaced tab is chosen by a name match first, then by the first panel flagged as under
   * activation, then by the selected tab. The activation search also clears that panel's flag even
   * when the name match wins. The new panel inherits the selected panel's name, so the selected
   * tab must be index 0 or 1.
   */
  private void switchToPanel(PanelAbstract newTab, boolean findPanelUnderActivation) {
    newTab.setNameForPanel(getCurrentTabPanel().getNameForPanel());
    newTab.setDialog(this);
    int index = -1;
    if (findPanelUnderActivation) {
      int cntr = 0;
      for (PanelAbstract p : tabPanels) {
        if (p.isUnderActivation()) {
          index = cntr;
          p.resetUnderActivationFlag();
          break;
        }
        cntr++;
      }
    }

    int indexOfTabWithSuchName = -1;
    int cntr = 0;
    for (PanelAbstract p : tabPanels) {
      if (p.getNameForPanel().equals(newTab.getNameForPanel())) {
        indexOfTabWithSuchName = cntr;
        break;
      }
      cntr++;
    }
    // if panel has already been open then we close it and reopen it. otherwise we replace whatever panel was open at the moment.
    index = indexOfTabWithSuchName >= 0 ? indexOfTabWithSuchName : ((index < 0) ? getSelectedTabIndex() : index);
    // The old panel is closed before the list slot and the tab control are replaced, and the
    // buttons are then relabeled for the new panel.
    tabPanels.get(index).onClose();
    final TabItem tab = tabItems.get(index);
    tabPanels.set(index, newTab);
    tab.setText(newTab.getNameForPanel());
    tab.setControl(newTab.getControl(tabFolder));
    updateButtonLabelsAndVisibility();
  }

  public void switchToTab(int i) {
    // The labels are refreshed explicitly because the selection listener may not fire when the
    // selection is set from code.
    tabFolder.setSelection(i);
    updateButtonLabelsAndVisibility();
  }

  @NotNull
  private IPanel getCurrentTabPanel() {
    // Only indexes 0 and 1 map to a panel; no selection (-1) or a third tab makes this throw
    // IllegalStateException.
    final int currentIndex = tabFolder.getSelectionIndex();
    IPanel ret;
    if (currentIndex == 0) {
      ret = tabPanels.get(0);
    } else if (currentIndex == 1) {
      ret = tabPanels.get(1);
    } else {
      ret = null;
    }

    if (ret != null) {
      log.trace("ActivationDialogNew.getCurrentTabPanel() {}", ret.getClass().getSimpleName());
      return ret;
    } else {
      throw new IllegalStateException("Invalid current index " + currentIndex);
    }
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    log.info("creating buttons for dialog: {}", parent);

    // copy the old layout, but without forcing equal column widths
    final GridLayout newLay = new GridLayout();
    // The cast assumes the JFace button bar uses a GridLayout; every field is copied except equal
    // column widths, so buttons size to their own labels.
    final GridLayout oldLay = (GridLayout) parent.getLayout();
    newLay.numColumns = oldLay.numColumns;
    newLay.makeColumnsEqualWidth = false;
    newLay.marginWidth = oldLay.marginWidth;
    newLay.marginHeight = oldLay.marginHeight;
    newLay.horizontalSpacing = oldLay.horizontalSpacing;
    newLay.verticalSpacing = oldLay.verticalSpacing;

    parent.setLayout(newLay);

    // B is created first so it sits left of A, and A is the default button; both placeholder
    // labels are overwritten by the update below.
    final Button buttonB = createButton(parent, buttonBID, "Open JRebel Configuration", false);
    final Button buttonA = createButton(parent, buttonAID, "Open JRebel Configuration", true);

    dialogButtons = new Button[] { buttonA, buttonB };

    updateButtonLabelsAndVisibility();
  }

  @Override
  protected void buttonPressed(int buttonId) {
    log.trace("ActivationDialogNew.buttonPressed() " + buttonId);
    // super is not called, so standard ids do not trigger okPressed or cancelPressed; every press
    // goes to the selected panel.
    getCurrentTabPanel().onButtonPressed(buttonId);
  }

  public void setLicensingStatus(LicensingStatus licensingStatus) {
    log.trace("ActivationDialogNew.setLicensingStatus() {}", licensingStatus);
    // A null shell means the dialog is closed or not yet created, so the update is dropped.
    if (getShell() == null) {
      log.debug("ActivationDialog already closed");
      return;
    }

    // The field and tracker are updated at once on the caller's thread, while the tab changes are
    // queued to the UI thread.
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);
    final LicensingStatus previous = this.licensingStatus;
    this.licensingStatus = licensingStatus;
    trace(licensingStatus);
    final Runnable r = () -> {
      final int currentIndex = getSelectedTabIndex();
      IPanel panelUnderActivation = null;
      // Messages go to the first panel flagged as under activation, or else to the selected panel,
      // and the finally block clears that panel's flag on every exit, including the early return.
      try {
        for (PanelAbstract panel : tabPanels) {
          if (panel.isUnderActivation()) {
            panelUnderActivation = panel;
            break;
          }
        }
        if (panelUnderActivation == null) {
          panelUnderActivation = getCurrentTabPanel();
        }
        // An error that comes with a pending activation skips this branch and is handled as
        // pending below.
        if (licensingStatus.hasError() && !licensingStatus.isActivationPending()) {
          consoleLog.error(licensingStatus.errorMessage.getText());
          final Matcher m = PATTERN_EMAIL_ADDRESS_ALREADY_USED.matcher(licensingStatus.errorMessage.getText());
          // Both the status code text and the email pattern must match before the
          // email-already-used panel replaces the flagged or selected tab.
          if (licensingStatus.errorMessage.getText().contains("\"status\":-4") && m.find()) {
            switchToEmailAlreadyUsedPanel(m.group(1));
            return;
          }
          panelUnderActivation.showMessage(new ActivationPanelMessage(licensingStatus));
        } else if (licensingStatus.isValid()) {
          log.trace(" ********* got valid license");
          NPSSender.saveFirstActivationTime(System.currentTimeMillis());
          panelUnderActivation.clearMessage();

          // If the previous status was still loading, only the message is cleared and the tabs are
          // left as they are.
          if (!previous.isLoading()) {
            // Default selected tab depends on license type
            // If evaluation license, open "Individual trial" tab
            // If purchased license, select "Team evaluation or commercial"
            // license tab
            if (licensingStatus.isEvaluation()) {
              // An evaluation license selects the last tab, which is the trial tab when two exist.
              // A purchased license with two tabs empties the trial tab and selects the license
              // tab.
              setSelectedTabForIndex(tabItems.size() - 1);
            } else {

              if (tabItems.size() > 1) {
                disableTab(1);
                setSelectedTabForIndex(0);
              }
            }
            switchToConfirmation();
          }
        } else if (licensingStatus.isActivationPending()) {
          log.trace(" ********* got team url. seat user email verification pending.");
          NPSSender.saveFirstActivationTime(System.currentTimeMillis());
          panelUnderActivation.clearMessage();

          if (!previous.isLoading()) {
            // The tab the user is on stays selected and the other tab's content is removed before
            // the confirmation panel replaces it.
            if (currentIndex == 0) {
              setSelectedTabForIndex(0);
              disableTab(1);
            } else if (currentIndex == 1) {
              setSelectedTabForIndex(1);
              disableTab(0);
            } else {
              log.debug("Invalid index. Only 0 and 1 are supported.");
            }
            switchToConfirmation();
          }
        }
      } finally {
        if (panelUnderActivation instanceof PanelAbstract) {
          ((PanelAbstract) panelUnderActivation).resetUnderActivationFlag();
        }
      }
    };
    EclipseUtil.runInUiThread(r);
  }

  protected void setSelectedTabForIndex(final int index) {
    tabFolder.setSelection(index);
  }

  protected void disableTab(int index) {
    // Removing the control empties the tab's page; the tab header stays and can still be selected.
    tabFolder.getItem(index).setControl(null);
  }

  public final void trace(LicensingStatus licensingStatus) {
    LicenseUtils.traceLog(licensingStatus);
  }

  public void enableActivateButton(boolean state) {
    if (dialogButtons != null) {
      // Element 0 is button A, the default button.
      dialogButtons[0].setEnabled(state);
    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }

}
