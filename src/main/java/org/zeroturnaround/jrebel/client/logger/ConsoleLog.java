package org.zeroturnaround.jrebel.client.logger;

import org.slf4j.spi.LocationAwareLogger;

/**
 * A Log whose messages are also written to the IDE console given to setConsole. Until one is set,
 * only the log receives them.
 */
public class ConsoleLog extends Log {

  /**
   * The IDE console that ConsoleLog writes to.
   */
  public interface IdeConsoleLogger {
    void info(String message);

    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    boolean canLogDebug();

    void openConsole();
  }

  private static volatile IdeConsoleLogger console;

  private ConsoleLog(String name) {
    super(loggerContext.getLogger(name), true);
  }

  public static ConsoleLog getInstance(Class<?> c) {
    return new ConsoleLog(c.getName());
  }

  public static void setConsole(IdeConsoleLogger ideConsole) {
    console = ideConsole;
  }

  public static void open() {
    IdeConsoleLogger c = console;
    if (c != null) {
      c.openConsole();
    }
  }

  /**
   * Trace and debug messages are written only while the console allows debug output.
   */
  static void echo(int level, String message, Throwable t) {
    IdeConsoleLogger c = console;
    if (c == null) {
      return;
    }
    if (level == LocationAwareLogger.ERROR_INT) {
      if (t == null) c.error(message); else c.error(message, t);
    } else if (level == LocationAwareLogger.WARN_INT) {
      if (t == null) c.warn(message); else c.warn(message, t);
    } else if (level == LocationAwareLogger.INFO_INT) {
      c.info(message);
    } else if (c.canLogDebug()) {
      c.debug(message);
    }
  }
}
