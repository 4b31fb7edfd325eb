package org.zeroturnaround.common.util;

import java.net.URL;

import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.jrebel.client.logger.Log;

public class BrowserUtil {

  private static final Log log = Log.getInstance(BrowserUtil.class);

  /**
   * Opens the link (http or mailto) in the external browser chosen in the workbench preferences.
   * It may be called from any thread: the opening runs on the UI thread. A failure is logged, never
   * thrown.
   */
  public static void silentOpenLink(final String url) {
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      try {
        PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
      } catch (Exception e) {
        log.error("Could not open link {}", url, e);
      }
    });
  }
}
