package com.swtdesigner;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * Stand-in for com.swtdesigner.ResourceManager, the runtime helper of the SWT Designer GUI
 * builder (not on Maven Central). Holds only the members this plug-in calls.
 */
public class ResourceManager extends SWTResourceManager {

  /**
   * Loaded plug-in images, keyed by bundle and path; they live as long as the application.
   */
  private static final Map<String, Image> pluginImages = new HashMap<>();

  /**
   * Image at path inside the bundle symbolicName, loaded once and then shared. Null when the
   * bundle, the file or its content is not there, so callers can fall back to another image.
   */
  public static synchronized Image getPluginImage(String symbolicName, String path) {
    String key = symbolicName + '|' + path;
    Image image = pluginImages.get(key);
    if (image != null && !image.isDisposed()) {
      return image;
    }
    Bundle bundle = Platform.getBundle(symbolicName);
    URL url = bundle == null ? null : FileLocator.find(bundle, new Path(path), null);
    if (url == null) {
      return null;
    }
    try (InputStream in = url.openStream()) {
      image = new Image(Display.getCurrent(), in);
    } catch (Exception e) {
      return null;
    }
    pluginImages.put(key, image);
    return image;
  }
}
