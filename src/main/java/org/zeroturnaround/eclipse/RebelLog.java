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
    eclipseLog(IStatus.ERROR, message, t);
  }

  public static void eclipseWarn(String message, Throwable t) {
    eclipseLog(IStatus.WARNING, message, t);
  }

  private static void eclipseLog(int severity, String message, Throwable t) {
    Plugin plugin = RebelPlugin.getDefault();
    // Before start or after stop there is no plugin, and the message is dropped.
    if (plugin != null) {
      plugin.getLog().log(new Status(severity, RebelPlugin.PLUGIN_ID, message, t));
    }
  }

  /**
   * Writes the exception with its stack trace to the Eclipse log.
   */
  public static void log(Throwable t) {
    eclipseError(t.getMessage(), t);
  }

  public static void error(String message) {
    eclipseError(message, null);
  }

  public static void info(String message) {
    eclipseLog(IStatus.INFO, message, null);
  }

  /**
   * Named log for a class. Errors and warnings reach the Eclipse log through Log.
   */
  public static RebelLog getInstance(Class<?> c) {
    return new RebelLog(Log.getInstance(c));
  }

  private final Log log;

  private RebelLog(Log log) {
    this.log = log;
  }

  public void trace(String message) {
    log.trace(message);
  }

  public void debug(String format, Object... args) {
    log.debug(format, args);
  }

  public void warn(String message, Throwable t) {
    log.warn(message, t);
  }

  public void error(String message, Throwable t) {
    log.error(message, t);
  }

  public void error(Throwable t) {
    log.error(t);
  }
}
