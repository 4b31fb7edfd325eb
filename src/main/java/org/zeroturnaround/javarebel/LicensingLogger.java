package org.zeroturnaround.javarebel;

/**
 * Logger of the licensing code. The Echo variants are for messages the user should also see.
 */
public interface LicensingLogger {

  void error(String format, Object... args);

  void error(String msg, Throwable e);

  void error(Throwable t);

  void warn(String format, Object... args);

  void info(String format, Object... args);

  void debug(String format, Object... args);

  void debug(String msg, Throwable e);

  void trace(String format, Object... args);

  void errorEcho(String format, Object... args);

  void warnEcho(String format, Object... args);

  void infoEcho(String format, Object... args);

  /**
   * Makes the logger for a given name.
   */
  interface Factory {
    LicensingLogger prefix(String prefix);
  }
}
