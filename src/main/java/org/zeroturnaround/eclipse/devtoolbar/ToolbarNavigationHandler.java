package org.zeroturnaround.eclipse.devtoolbar;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ToolbarNavigationHandler {

  private static final Log log = Log.getInstance(ToolbarNavigationHandler.class);
  private static final String URL_PROTOCOL = "rebeldevtoolbar";
  private static final String ACTION_OPEN_TYPE = "OpenType";

  /**
   * A MalformedURLException escapes when the rewritten text is not a valid URL.
   */
  public static void handleUrl(String urlText) throws MalformedURLException, CoreException {
    log.debug("Handling Dev Toolbar URL: " + urlText);
    // swap the custom protocol for one that java.net.URL can parse
    URL url = new URL(urlText.replace(URL_PROTOCOL, "http"));
    // Any host other than OpenType is ignored silently.
    if (ACTION_OPEN_TYPE.equals(url.getHost())) {
      String path = url.getPath();
      // Drops one leading slash, so the path "/com.foo.Bar" becomes "com.foo.Bar".
      String typeName = path.startsWith("/") ? path.substring(1) : path;
      IType result = NavigationHelper.findTypeInWorkspace(typeName);
      if (result != null) {
        NavigationHelper.openElement(result);
      }
    }
  }
}
