/*
 * A form panel that shows the current license: any warning, the licensee, the expiry, the file it
 * was loaded from or the server address, and a link to the activation page. The constructor
 * registers a Watcher listener, and each status is moved onto the UI thread and rendered by
 * licenseChangedInUi, which rebuilds the label text from scratch. While the status reports a
 * server license, it keeps one LicenseServerSection inside licenseServerWrapper and disposes it
 * when that stops being true. dispose removes the listener and the child.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.File;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.WebLink;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public final class LicensingSection extends Composite {

  private static final String MESSAGE_NO_LICENSE = "Activate JRebel";
  private static final String MESSAGE_HAS_LICENSE = "Change license";

  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private final Composite mainComposite;

  private ZtLabel licensingText;
  private Composite licenseServerWrapper;
  /**
   * Non-null only while the last status had a server license; only updateLicenseServerComponent
   * creates or clears it.
   */
  private LicenseServerSection licenseServerComp = null;
  private IRebelConfigView configView;
  private ImageHyperlink updateLicenseLink;
  private final Watcher.Listener licensingListener;

  public LicensingSection(Composite parent, int style, IRebelConfigView configView) {

    super(parent, style);
    this.configView = configView;

    addDisposeListener(e -> {
      toolkit.dispose();
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout());

    mainComposite = toolkit.createComposite(this);
    mainComposite.setLayout(new GridLayout(1, false));

    Composite licensingTextWrapper = new Composite(mainComposite, SWT.NONE);
    licensingTextWrapper.setLayout(new GridLayout(2, false));
    licensingTextWrapper.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));



    licensingText = new ZtLabel(licensingTextWrapper);

    toolkit.createFormText(mainComposite, false).setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));

    // Placeholder text until the first status arrives and licenseChangedInUi clears it.
    licensingText.text("Please wait, querying for license information...");

    licenseServerWrapper = new Composite(mainComposite, SWT.NONE);
    licenseServerWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.adapt(licenseServerWrapper);
    toolkit.paintBordersFor(licenseServerWrapper);
    licenseServerWrapper.setLayout(new FillLayout(SWT.HORIZONTAL));

    updateLicenseLink = toolkit.createImageHyperlink(licensingTextWrapper, SWT.NONE);
    updateLicenseLink.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
    updateLicenseLink.addHyperlinkListener(new HyperlinkAdapter() {

      public void linkActivated(HyperlinkEvent e) {
        configView.openPageActivation();
      }


    });
    updateLicenseLink.setImage(RebelImage.PAGE.getImage());
    // Hidden until the first status sets its text.
    updateLicenseLink.setVisible(false);
    toolkit.paintBordersFor(updateLicenseLink);

    updateLicenseLink.setText(MESSAGE_NO_LICENSE);


    licensingListener = new Watcher.Listener() {

      @Override
      public void licenseStatusChanged(final LicensingStatus newStatus) {
        // The Watcher does not call on the SWT thread here, so rendering is handed to
        // runInUiThread.
        EclipseUtil.runInUiThread(()->{
          licenseChangedInUi(newStatus);
        });


      }
    };
    Watcher.getInstance().listenForRealLicenseStatus(licensingListener); 

  }

  /**
   * Clears the label, then adds parts in a fixed order: the warning with its description, call to
   * action and optional web link; the licensee; additional info; the expiry, but only when the
   * license is not from a server; the license file; and the server location. Without a license,
   * only the error text is shown, with its "content" field taken out if the text looks like JSON.
   */
  private void licenseChangedInUi(LicensingStatus status) {
    this.licensingText.clear();
    if (status.hasLicense()) {
      Licensing.SDKLicenseInfo license = status.license;
      if (status.hasError()) {
        this.licensingText.image(RebelImage.WARNING.getImage())
          .text(status.errorMessage.getDescription())
          .text(status.errorMessage.getCallToAction());

        WebLink link = status.errorMessage.getWebLink();
        if (link != null) {
          this.licensingText.link(link.getDescription(), createListener(link.getLink()));
        }

        this.licensingText.newline();
      }
      // license
      if (license.getLicenseeName() != null) {
        this.licensingText.text("Licensed to: " + license.getLicenseeName()).newline();
      }
      if (license.getAdditionalInfo() != null) {
        this.licensingText.text(license.getAdditionalInfo()).newline();
      }
      if (license.getValidUntil() != null && !status.hasServerLicense()) {
        String format = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(license.getValidUntil().getTime());
        this.licensingText.text("Valid until " + format).newline();
      }
      if (license.getLicenseFile() != null) {
        File file = license.getLicenseFile();
        // Paths longer than 60 characters are shortened in the link and get the full path as a
        // tooltip; clicking the link opens the folder that holds the file.
        int maxLicensePathLenght = 60;
        this.licensingText
        .text("License loaded from file: ")
        .image(RebelImage.EXPLORE_FOLDER.getImage())
        .link(IdeStringUtils.shortenFilePath(file, maxLicensePathLenght), createListener(file.getParentFile().toURI()));

        String licensePath = file.getAbsolutePath();
        if (licensePath.length() > maxLicensePathLenght) {
          this.licensingText.tooltip(licensePath);
        }

        this.licensingText.newline();
      }
      if (status.hasServerLicense()) {
        URI licenseLoc = license.getLicenseLocation();
        String licenseText = getServerDescription(license);
        // Stays empty when the location is null, which gives an empty link whose listener does
        // nothing.
        String licenseUrl = "";

        if (licenseLoc != null) {
          licenseText += " @ ";
          // default ports are left out of the shown URL
          if (licenseLoc.getPort() == 443) {
            licenseUrl += licenseLoc.toString().replaceFirst(":443", "");
          }
          else if (licenseLoc.getPort() == 80) {
            licenseUrl += licenseLoc.toString().replaceFirst(":80", "");
          }
          else {
            licenseUrl += licenseLoc;
          }
        }
        this.licensingText.text(licenseText).link(licenseUrl, createListener(licenseLoc)).newline();

      }
    }
    else {

      this.licensingText.text(IdeStringUtils.extractJSONFieldIfDetected("content",status.errorMessage.getText()));
    }
    // Syncs the child section with the license source after the text is rebuilt.
    updateLicenseServerComponent(status);
    // The link text depends on isValid, not on hasLicense, so a license that is present but
    // invalid still offers "Activate JRebel".
    updateLicenseLink.setText(status.isValid() ? MESSAGE_HAS_LICENSE : MESSAGE_NO_LICENSE);
    updateLicenseLink.setVisible(true);

  }



  /**
   * A null URI gives a listener that does nothing, so callers may pass a missing location.
   * Addresses starting with http: or https: open in the browser; anything else, such as a license
   * folder's file URI, goes to Program.launch, which hands it to the system's default program.
   */
  private static Listener createListener(final URI uri) {
    if (uri == null) {
      return event -> {
      };
    }
    return new Listener() {

      @Override
      public void handleEvent(Event event) {
        String href = uri.toString();
        if (href.startsWith("http:") || href.startsWith("https:")) {
          BrowserUtil.silentOpenLink(href);
        }
        else {
          Program.launch(href);
        }
      }
    };
  }

  /**
   * Creates or disposes the child only when the server-license state flips, so repeated statuses
   * of the same kind keep the existing child and its own listener.
   */
  private void updateLicenseServerComponent (LicensingStatus status) {
    if (licenseServerComp != null && !status.hasServerLicense()) {
      licenseServerComp.dispose();
      licenseServerComp = null;
    }
    else if (licenseServerComp == null && status.hasServerLicense()) {
      licenseServerComp = new LicenseServerSection(licenseServerWrapper, SWT.NONE, configView);
    }
    SWTUtil.revalidateLayout(this.licenseServerWrapper);
  }

  /**
   * Any source other than SERVER is labelled "Unknown".
   */
  private String getServerDescription(Licensing.SDKLicenseInfo license) {
    switch (license.getLicenseSource()) {
      case LicenseSource.SERVER:
        return "License Server";
      default:
        return "Unknown";
    }
  }
  @Override
  public void dispose() {
    Watcher.getInstance().removeLicenseChangeListener(licensingListener);
    if (licenseServerComp != null) {
      licenseServerComp.dispose();
    }
    super.dispose();
  }

  /**
   * Forwards to the child when there is one; without a server license it does nothing.
   */
  void beforeLicenseCheck() {
    if (licenseServerComp != null) {
      licenseServerComp.beforeLicenseCheck();
    }
  }
}
