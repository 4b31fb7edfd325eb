/*
 * Forwards logback events to the Eclipse platform log as IStatus entries. The constructor attaches
 * the appender to the given context and starts it, so it accepts events as soon as it is built.
 * Only ERROR and WARN events are logged, and when RebelPlugin has no default instance the status
 * is discarded.
 */
package org.zeroturnaround.eclipse;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class ILogAppender extends AppenderBase<ILoggingEvent> {

  public ILogAppender(LoggerContext ctx) {
    setContext(ctx);
    start();
  }
  
  @Override
  protected void append(ILoggingEvent evt) {
    String message = evt.getFormattedMessage();
    IStatus status = null;
    
    // For example, an INFO event matches neither case, so status stays null and nothing is logged.
    switch (evt.getLevel().levelInt) {
    case Level.ERROR_INT:
      status = new Status(IStatus.ERROR, "org.zeroturnaround.eclipse", message);
      break;
    case Level.WARN_INT:
      status = new Status(IStatus.WARNING, "org.zeroturnaround.eclipse", message);
      break;
    default:
    }
    if (status != null)
      getLogger().log(status);
  }

  private static ILog getLogger() {
    // Checked on every append, so events are dropped via NullLog while getDefault returns null.
    if (RebelPlugin.getDefault() == null)
      return new NullLog();
    else
      return RebelPlugin.getDefault().getLog();
  }

  /**
   * ILog whose methods all do nothing; getBundle returns null.
   */
  public static class NullLog implements ILog {
    public Bundle getBundle() {
      return null;
    }
    public void log(IStatus status) {
    }
    public void addLogListener(ILogListener listener) {
    }
    public void removeLogListener(ILogListener listener) {
    }
  }

}
