package com.talnolio.jdi.util.log;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Named logger of the debugger integration, writing through the plug-in's Log.
 */
public final class Logger {
  private final Log log;

  private Logger(Log log) {
    this.log = log;
  }

  public static Logger getLogger(String name) {
    return new Logger(Log.getInstance(name));
  }

  public void info(String format, Object... args) {
    log.info(format, args);
  }

  public void error(Throwable t) {
    log.error(t);
  }
}
