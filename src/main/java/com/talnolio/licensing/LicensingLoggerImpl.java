/*
 * Each level sends the message first to a LicensingLog and then to the general Log created under
 * the same name. The echo methods and error(Throwable) only delegate to the plain level methods,
 * so they produce no separate output. prefix and FactoryImpl.prefix both build a fresh logger
 * named by the prefix alone, not by this logger's name plus the prefix.
 */
package com.talnolio.licensing;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Licensing logger that writes every message both to the licensing log and to the IDE log.
 */
public class LicensingLoggerImpl implements LicensingLogger {

  /** a {@link org.zeroturnaround.jrebel.client.logger.Log} object. */
  private Log licLog;
  /** a {@link org.zeroturnaround.jrebel.client.logger.Log} object. */
  private Log ideLog;
  
  /**
   * @param name a {@link java.lang.String} object.
   */
  public LicensingLoggerImpl(String name) {
    super();
    // LicensingLog uses its own logback context, which writes to the licensing log file, so its
    // output stays apart from the Log created below.
    licLog = LicensingLog.getInstance(name);
    ideLog = Log.getInstance(name);
  }
  
  /** {@inheritDoc} */
  @Override
  public void error(String format, Object... args) {
    // Calls run in order, so if licLog throws, ideLog never gets the message.
    licLog.error(format, args);
    ideLog.error(format, args);
  }

  /** {@inheritDoc} */
  @Override
  public void error(String msg, Throwable e) {
    licLog.error(msg, e);
    ideLog.error(msg, e);
  }

  /** {@inheritDoc} */
  @Override
  public void warn(String format, Object... args) {
    licLog.warn(format, args);
    ideLog.warn(format, args);
  }

  public void warn(String msg, Throwable e) {
    licLog.warn(msg, e);
    ideLog.warn(msg, e);
  }

  /** {@inheritDoc} */
  @Override
  public void info(String format, Object... args) {
    licLog.info(format, args);
    ideLog.info(format, args);
  }

  public void info(String msg, Throwable e) {
    licLog.info(msg, e);
    ideLog.info(msg, e);
  }

  /** {@inheritDoc} */
  @Override
  public void debug(String format, Object... args) {
    licLog.debug(format, args);
    ideLog.debug(format, args);
  }

  /** {@inheritDoc} */
  @Override
  public void debug(String msg, Throwable e) {
    licLog.debug(msg, e);
    ideLog.debug(msg, e);
  }

  /** {@inheritDoc} */
  @Override
  public void trace(String format, Object... args) {
    licLog.trace(format, args);
    ideLog.trace(format, args);
  }

  public void trace(String msg, Throwable e) {
    licLog.trace(msg, e);
    ideLog.trace(msg, e);
  }

  /** {@inheritDoc} */
  @Override
  public void errorEcho(String format, Object... args) {
    // Echo variants behave exactly like their plain counterparts here.
    error(format, args);
  }

  public void errorEcho(String msg, Throwable e) {
    error(msg, e);
  }

  /** {@inheritDoc} */
  @Override
  public void warnEcho(String format, Object... args) {
    warn(format, args);
  }

  public void warnEcho(String msg, Throwable e) {
    warn(msg, e);
  }

  /** {@inheritDoc} */
  @Override
  public void infoEcho(String format, Object... args) {
    info(format, args);
  }

  public void infoEcho(String msg, Throwable e) {
    info(msg, e);
  }

  public LicensingLogger prefix(String prefix) {
    // The new logger's name is just the prefix; this logger's name is not carried over.
    return new LicensingLoggerImpl(prefix);
  }

  /**
   * <p>Implementation of {@link org.zeroturnaround.javarebel.LicensingLogger.Factory} interface.</p>
   */
  public static class FactoryImpl implements LicensingLogger.Factory {

    public LicensingLogger prefix(String prefix) {
      return new LicensingLoggerImpl(prefix);
    }

  }

  /**
   * Goes through error(Throwable), so it logs with the fixed message text set there.
   */
  public void errorEcho(Throwable t) {
    error(t);
  }

  /** {@inheritDoc} */
  @Override
  public void error(Throwable t) {
    // Bare throwables get this fixed message text, and both logs receive it together with the
    // throwable.
    error("Got exception", t);
  }
}
