/*
 * Writes JRebel remoting log messages to an Eclipse console, prefixing each line with a timestamp.
 * Info and debug lines go to the output stream; errors and warnings go to the error stream, with
 * stack traces printed after the message. A static flag mirrors a preference, and a listener keeps
 * it current.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

@SuppressWarnings("restriction")
public class RemotingConsole implements ConsoleLog.IdeConsoleLogger {

  /**
   * Read once when the class loads; the listener below refreshes it on every change, so
   * canLogDebug and isDebug follow the current setting.
   */
  private static boolean isDebug = RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.debugOutput");
  static {
    RebelPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        if("jrebel.remoting.debugOutput".equals(event.getProperty())) {
          isDebug = RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.debugOutput");
        }
      }
    });
  }

  private static final RemotingConsole instance = new RemotingConsole();
  public static RemotingConsole getInstance() { return instance; }
  
  /**
   * Not cached, so each message asks the factory for the console again.
   */
  private static RemotingConsoleImpl getConsole() {
    return RemotingConsoleFactory.findOrCreateConsole();    
  }

  private RemotingConsole() {
  }

  public void info(String message) {
    getConsole().getOutStream().println(getTimestamp() + message);
  }

  public void debug(String message) {
    getConsole().getOutStream().println(getTimestamp() + message);
  }

  public void error(String message) {
    getConsole().getErrorStream().println(getTimestamp() + message);
  }

  /**
   * Warnings share the error path, so they reach the error stream and carry any stack trace.
   */
  public void warn(String msg, Throwable t) {
    error(msg, t);
  }

  public void warn(String msg) {
    error(msg);
  }

  public void error(String msg, Throwable e) {
    error(msg);
    getConsole().printStackTrace(e);
  }

  public boolean canLogDebug() {
    return isDebug;
  }

  private static String getTimestamp() {
    // Created on each call because SimpleDateFormat instances are not thread-safe; Locale.US fixes
    // the output no matter what the default locale is.
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return "[" + timestampFormat.format(new Date()) + "] ";
  }

  public static boolean isDebug() {
    return isDebug;
  }

  public void openConsole() {
    getConsole().activate();
  }
}
