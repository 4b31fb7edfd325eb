/*
 * An SWT form panel for license-server users that takes, renews or gives back an offline seat, and
 * sets the seat length in days and whether it renews by itself. The constructor builds the
 * widgets, binds the duration spinner to the configuration's offline lease duration option, and
 * registers a Watcher listener. Each status the Watcher reports is moved onto the UI thread and
 * applied by licenseChangedInUi, which sets button texts, visibility and the expiry label. The
 * button handlers call goOffline or goOnline on the shared licensing object and show any
 * ActivationException text through showNotification. dispose removes the listener and the binding.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.eclipse.common.options.BindingContext;
import org.zeroturnaround.eclipse.common.options.OptionBinding;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;

public final class LicenseServerSection extends Composite {

  private static final Log log = Log.getInstance(LicenseServerSection.class);

  private static final String MESSAGE_GO_ONLINE = "Work online";
  private static final String MESSAGE_GO_OFFLINE = "Work offline";
  private static final String MESSAGE_RENEW_OFFLINE_SEAT = "Renew offline seat";
  private static final String MESSAGE_NO_LEASE_TAKEN = "";
  private static final String MESSAGE_OFFLINE_SEAT_DURATION = "Offline seat duration";
  private static final String MESSAGE_AUTORENEW_OFFLINE_SEAT = "Automatically renew offline seat";
  private static final String MESSAGE_LEASE_EXPIRES = "Offline seat expires";

  private static final String OFFLINE_SEAT_INFO_URL = "https://docs.example/license-server/configuration/client-configuration.html#offline-seats";
  private static final String MESSAGE_OFFLINE_SEAT_INFO = "More info on offline seats";


  /**
   * Display.getCurrent is only non-null on a UI thread, so this section must be built there; the
   * dispose listener in the constructor disposes the toolkit.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private final Composite mainComposite;

  /**
   * Holds the spinner binding made in the constructor; dispose calls unbindAll on it.
   */
  private BindingContext bindingContext = new BindingContext();

  private Button btnWorkOffline;
  private Button btnWorkOnline;
  private Label offlineLease;
  private IRebelConfigView configView;
  private Composite offlineLeaseDurationComposite;
  private Spinner spinner;
  /**
   * Kept in a field so dispose can remove the same instance that was registered with the Watcher.
   */
  private final Watcher.Listener licensingListener;
  private ZtLabel warningMessage;

  public LicenseServerSection(Composite parent, int style, IRebelConfigView configView) {
    super(parent, style);
    this.configView = configView;

    addDisposeListener(e -> {
      toolkit.dispose();
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout());

    mainComposite = toolkit.createComposite(this);
    // Three columns; the notification row and the button row each span all three, so each takes a
    // full row.
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;

    mainComposite.setLayout(gridLayout);

    Composite compositeNotification = toolkit.createComposite(mainComposite, SWT.NONE);
    compositeNotification.setLayout(new FillLayout(SWT.HORIZONTAL));
    compositeNotification.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
    toolkit.paintBordersFor(compositeNotification);

    this.warningMessage = new ZtLabel(compositeNotification);

    Composite composite = toolkit.createComposite(mainComposite, SWT.NONE);
    // Four columns for the offline button, online button, lease label and duration group; the
    // more-info panel asks for a span of six, wider than the grid, so it wraps onto its own row.
    GridLayout compositeGridLayout = new GridLayout(4, false);
    compositeGridLayout.marginHeight = 0;
    compositeGridLayout.marginWidth = 0;
    composite.setLayout(compositeGridLayout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    toolkit.paintBordersFor(composite);

    btnWorkOffline = toolkit.createButton(composite, MESSAGE_GO_OFFLINE, SWT.NONE);
    btnWorkOffline.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent evt) {
        try {
          // Uses the configured duration, or the option's default when unset, as the number of
          // days for the offline seat; the cast expects the option to hold an Integer.
          Integer days = (Integer)getConfiguration().offlineLeaseDuration().getValueOrDefault();
          Watcher.getInstance().getLicensing().goOffline(days);
        } catch (Licensing.ActivationException e) {
          log.error(e);
          // showNotification clears any earlier warning before showing this one.
          showNotification(true, JRebelLicensing.getActivationExceptionFaultString(e));
        }
      }
    });

    btnWorkOnline = toolkit.createButton(composite, MESSAGE_GO_ONLINE, SWT.NONE);
    // Stays hidden until licenseChangedInUi finds an offline lease that has not yet ended.
    btnWorkOnline.setVisible(false);    

    offlineLease = toolkit.createLabel(composite, MESSAGE_NO_LEASE_TAKEN, SWT.NONE);
    // Greyed out until an offline lease is shown.
    offlineLease.setEnabled(false);
    offlineLease.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));


    offlineLeaseDurationComposite = toolkit.createComposite(composite, SWT.NONE);
    GridLayout offlineLeaseDurationLayout = new GridLayout(3, false);
    offlineLeaseDurationLayout.horizontalSpacing = 2;
    offlineLeaseDurationLayout.marginWidth = 0;
    offlineLeaseDurationLayout.marginHeight = 0;
    offlineLeaseDurationComposite.setLayout(offlineLeaseDurationLayout);
    offlineLeaseDurationComposite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(offlineLeaseDurationComposite);

    toolkit.createLabel(offlineLeaseDurationComposite, MESSAGE_OFFLINE_SEAT_DURATION, SWT.NONE);

    // Limits the seat length to 1 to 15 days and starts at 1; page up or down moves by 5.
    spinner = new Spinner(offlineLeaseDurationComposite, SWT.BORDER);
    spinner.setPageIncrement(5);
    spinner.setMaximum(15);
    spinner.setMinimum(1);
    spinner.setSelection(1);
    toolkit.adapt(spinner);
    toolkit.paintBordersFor(spinner);

    // The binding is recorded in bindingContext so that dispose can undo it.
    OptionBinding.bind(bindingContext, spinner, getConfiguration().offlineLeaseDuration());

    toolkit.createLabel(offlineLeaseDurationComposite, "days", SWT.NONE);


    btnWorkOnline.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        try {
          Watcher.getInstance().getLicensing().goOnline();
        }
        catch (Licensing.ActivationException e1) {
          showNotification(true, JRebelLicensing.getActivationExceptionFaultString(e1));
          log.error(e1);
        }
      }
    });

    Composite panelMoreInfoAutorenew = toolkit.createComposite(composite);
    GridLayout theLayout = new GridLayout(3, false);
    theLayout.marginHeight = 0;
    theLayout.marginWidth = 0;
    panelMoreInfoAutorenew.setLayout(theLayout);
    panelMoreInfoAutorenew.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 6, 1));



    Hyperlink moreInfoLink = toolkit.createHyperlink(panelMoreInfoAutorenew, MESSAGE_OFFLINE_SEAT_INFO, SWT.NONE);
    moreInfoLink.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        BrowserUtil.silentOpenLink(OFFLINE_SEAT_INFO_URL);

      }
    });
    moreInfoLink.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));


    Label centerFiller = new Label(panelMoreInfoAutorenew, SWT.NONE);
    centerFiller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

    Button checkboxAutorenewOfflineSeat = toolkit.createButton(panelMoreInfoAutorenew, MESSAGE_AUTORENEW_OFFLINE_SEAT, SWT.CHECK);
    // The check state is read from the scheduler's stored flag, and each toggle writes it straight
    // back with no separate apply step.
    checkboxAutorenewOfflineSeat.setSelection(AutoRenewOfflineSeatScheduler.isLSAutorenewOffline());

    checkboxAutorenewOfflineSeat.setLayoutData(new GridData(SWT.RIGHT,GridData.CENTER, false, false, 1, 1));
    checkboxAutorenewOfflineSeat.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent se) {
        Button btn = (Button)se.getSource();
        boolean selected = btn.getSelection();	
        AutoRenewOfflineSeatScheduler.setLSAutorenewOffline(selected);
      }
    });

    // Widget calls go through runInUiThread because this listener is invoked by the Watcher, not
    // by SWT; the parent is relaid out because shown or hidden buttons can change this section's
    // size.
    licensingListener = new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(final LicensingStatus newStatus) {
        EclipseUtil.runInUiThread(new Runnable() {
          @Override 
          public void run() {
            licenseChangedInUi(newStatus);
            SWTUtil.revalidateLayout(getParent());
          }


        });
      }


    };
    Watcher.getInstance().listenForRealLicenseStatus(licensingListener); 

  }

  /**
   * Always clears the warning first, so when enable is false it only clears. Otherwise it puts a
   * line break before "Refer to" in the text, shows it with a danger icon, and opens any link in
   * it in the browser when clicked.
   */
  private void showNotification(boolean enable, LicensingMessage message) {
    beforeLicenseCheck();
    if (enable) {
      String text = message.getText();
      text = text.replace("Refer to", "<br /> Refer to");
      warningMessage.image(RebelImage.DANGER.getImage()).fromText(text, (e) -> {
        BrowserUtil.silentOpenLink(e.text);
      }).newline();
    }
    SWTUtil.revalidateLayout(this);
  }


  /**
   * Picks one of three states after clearing the warning. With a server license and an offline
   * lease ending in the future, the offline button becomes "Renew offline seat", Work online is
   * shown and the expiry date is shown. With a server license but no live lease, only Work offline
   * is usable. Without a server license, both buttons are disabled and the spinner is off.
   * Example: a lease ending tomorrow gives the first state, and one that ended an hour ago gives
   * the second, since now.before fails.
   */
  private void licenseChangedInUi(LicensingStatus status) {
    boolean usingLicenseServer = status.hasLicense() && LicenseSource.SERVER == status.license.getLicenseSource();
    beforeLicenseCheck();
    spinner.setEnabled(usingLicenseServer);
    offlineLease.setVisible(true);
    btnWorkOffline.setVisible(true);
    offlineLeaseDurationComposite.setVisible(true);
    if (usingLicenseServer) {
      Licensing.SDKLicenseInfo license = status.license;
      Calendar leaseValidUntil = license.getValidUntil(); 
      Calendar now = Calendar.getInstance();
      // A null end date counts as no offline lease.
      if (license.isOfflineLease() && leaseValidUntil != null && now.before(leaseValidUntil)) {
        btnWorkOffline.setText(MESSAGE_RENEW_OFFLINE_SEAT);
        btnWorkOffline.setEnabled(true);
        btnWorkOnline.setEnabled(true);
        btnWorkOnline.setVisible(true);
        String format = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(leaseValidUntil.getTime());
        offlineLease.setText(MESSAGE_LEASE_EXPIRES + " " + format);
        offlineLease.setEnabled(true);
      }
      else {
        btnWorkOffline.setText(MESSAGE_GO_OFFLINE);
        btnWorkOffline.setEnabled(true);
        btnWorkOnline.setEnabled(false);
        btnWorkOnline.setVisible(false);

        offlineLease.setText(MESSAGE_NO_LEASE_TAKEN);
        offlineLease.setEnabled(false);
      }
    }
    else {
      // Work online is disabled here, but its visibility is left as it was.
      offlineLease.setText(MESSAGE_NO_LEASE_TAKEN);
      offlineLease.setEnabled(false);
      btnWorkOffline.setText(MESSAGE_GO_OFFLINE);
      btnWorkOffline.setEnabled(false);
      btnWorkOnline.setEnabled(false);
    }
    SWTUtil.revalidateLayout(this);
  }


  @Override
  public void dispose() {
    Watcher.getInstance().removeLicenseChangeListener(licensingListener);
    this.bindingContext.unbindAll();
    super.dispose();
  }

  private JRebelConfiguration getConfiguration() {
    return configView.getConfiguration();
  }

  /**
   * Package-visible so that LicensingSection can clear the warning before a new license check.
   */
  void beforeLicenseCheck() {
    warningMessage.clear();
    SWTUtil.revalidateLayout(this);
  }

}
