package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.jrebel.ide.common.utils.BuildInfoUtil;

public final class AboutSection extends Composite {


  private static final String CHANGELOG_URL = "https://product.example/software/jrebel/whats-new/eclipse";
  private static final String EULA_URL = "https://product.example/software/eula/";
  private static final String MANUAL_URL = "https://manuals.product.example/jrebel/ide/eclipse.html?source=eclipse-config";
  private static final String SUPPORT_EMAIL = "mailto:support@vendor.example";

  private final Composite mainComposite;

  public AboutSection(Composite parent, int style) {
    super(parent, style);
    // FillLayout lets the single inner composite take all the space, while the inner GridLayout
    // with one column stacks the label rows vertically.
    setLayout(new FillLayout());

    mainComposite = new Composite(this, SWT.NONE);
    mainComposite.setLayout(new GridLayout(1, false));

    new ZtLabel(mainComposite).text("JRebel for Eclipse " + PlatformInfo.getTrimmedJRebelPluginVersionForRelease()).newline()
        .text(BuildInfoUtil.getCopyrightLabelString(PlatformInfo.getTrimmedJRebelPluginVersionForRelease())).newline()
        .text("").newline()
        .image(RebelImage.CHANGELOG.getImage())
        .link("Changelog", createLinkListener(CHANGELOG_URL)).newline()
        .image(RebelImage.EULA.getImage())
        .link("End-user license agreement", createLinkListener(EULA_URL)).newline()
        .image(RebelImage.MANUAL.getImage())
        .link("Reference manual", createLinkListener(MANUAL_URL)).newline()
        .image(RebelImage.EMAIL.getImage())
        .link("support@vendor.example", createLinkListener(SUPPORT_EMAIL)).newline();
  }

  /**
   * Each link gets its own listener that captures its target, so the mail entry and the web pages
   * share this one code path.
   */
  private static Listener createLinkListener(final String url) {
    return new Listener() {
      @Override
      public void handleEvent(Event event) {
        openLinkAsync(url);
      }

      private void openLinkAsync(final String url) {
        // Opening runs on a separate thread so the SWT event loop is not blocked while the browser
        // or mail client starts. As a daemon, the thread cannot keep the JVM alive on shutdown.
        Thread t = new Thread(() -> BrowserUtil.silentOpenLink(url), "rebel-mail-link-opener");
        t.setDaemon(true);
        t.start();
      }
    };
  }
}
