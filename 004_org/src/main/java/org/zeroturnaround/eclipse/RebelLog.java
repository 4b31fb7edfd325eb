package org.zeroturnaround.eclipse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Logging setup hooks. Should be initialized as early as possible.
 */
public final class RebelLog {

  static {
    // Runs once on class load, so any class that touches RebelLog gets logging set up first.
    initLogging();
  }

  /**
   * Just call it to trigger logging initialization (see static init block) 
   */
  public static void init() {
  }

  private static void initLogging() {
    Log.init(Log.Product.ECLIPSE);
  }
  
  public static void eclipseError(String message, Throwable t) {
    Plugin plugin = RebelPlugin.getDefault();
    // Before start or after stop there is no plugin, and the message is dropped.
    if (plugin != null) {
      plugin.getLog().log(new Status(IStatus.ERROR, RebelPlugin.PLUGIN_ID, message, t));
    }
  }

  public static void eclipseWarn(String message, Throwable t) {
    Plugin plugin = RebelPlugin.getDefault();
    if (plugin != null) {
      plugin.getLog().log(new Status(IStatus.WARNING, RebelPlugin.PLUGIN_ID, message, t));
    }
  }

  
  
}
