/*
 * Forwards each message at the same level to one static Log shared by every instance; subclasses
 * override the methods to add outputs.
 */
package com.talnolio.jrebel.remoting.log;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Log of the remote synchronization; subclasses add further outputs.
 */
public class Logger {

  private static final Log log = Log.getInstance(Logger.class);

  public void info(String msg) {
    // The message is passed as the argument of a {} pattern rather than used as the pattern
    // itself.
    log.info("{}", msg);
  }

  public void debug(String msg) {
    log.debug("{}", msg);
  }

  public void warn(String msg) {
    log.warn("{}", msg);
  }

  public void error(String msg) {
    log.error("{}", msg);
  }

  public void error(Throwable t) {
    log.error(t);
  }

  public void error(String msg, Throwable t) {
    log.error("{}", msg, t);
  }
}
