package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;
import org.zeroturnaround.eclipse.jrebel.config.LogLevel;

/**
 * Named logger over logback. Messages take {} placeholders, and a Throwable as the last argument
 * is logged with its stack trace. Loggers from getInstance share one context, which init connects
 * to the IDE log.
 */
public class Log {

  /**
   * The IDE that hosts the loggers, with the appender that writes to its log. The appender is
   * looked up by name, so the loggers do not link to the plug-in classes it writes through.
   */
  public enum Product {
    ECLIPSE("org.zeroturnaround.eclipse.ILogAppender");

    private final String appenderClass;

    private Product(String appenderClass) {
      this.appenderClass = appenderClass;
    }
  }

  private static final String FQCN = Log.class.getName();

  static final LoggerContext loggerContext = new LoggerContext();

  private final Logger logger;

  /**
   * Also write each message to the IDE console (see ConsoleLog).
   */
  private final boolean echo;

  protected Log(Logger logger, boolean echo) {
    this.logger = logger;
    this.echo = echo;
  }

  /**
   * Connects the shared context to the product's log through its appender, built with the context.
   * Called once, when RebelLog is loaded.
   */
  @SuppressWarnings("unchecked")
  public static void init(Product product) {
    try {
      loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).addAppender((Appender<ILoggingEvent>) Class.forName(product.appenderClass)
          .getConstructor(LoggerContext.class).newInstance(loggerContext));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No log appender for " + product, e);
    }
  }

  public static Log getInstance(Class<?> c) {
    return getInstance(c.getName());
  }

  public static Log getInstance(String name) {
    return new Log(loggerContext.getLogger(name), false);
  }

  /**
   * A started encoder writing time, level, thread, logger and message on one line.
   */
  protected static PatternLayoutEncoder createEncoder(LoggerContext context) {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(context);
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger - %msg%n");
    encoder.start();
    return encoder;
  }

  /**
   * The most detailed level this log writes: TRACE, DEBUG or INFO, as the logger's level allows.
   * Errors and warnings are written at every level.
   */
  public LogLevel getLogLevel() {
    return logger.isTraceEnabled() ? LogLevel.TRACE : logger.isDebugEnabled() ? LogLevel.DEBUG : LogLevel.INFO;
  }

  public boolean isTraceEnabled() {
    return getLogLevel() == LogLevel.TRACE;
  }

  public boolean isDebugEnabled() {
    return getLogLevel().compareTo(LogLevel.DEBUG) >= 0;
  }

  public void trace(String format, Object... args) {
    if (isTraceEnabled()) {
      log(LocationAwareLogger.TRACE_INT, format, args);
    }
  }

  public void debug(String format, Object... args) {
    if (isDebugEnabled()) {
      log(LocationAwareLogger.DEBUG_INT, format, args);
    }
  }

  public void info(String format, Object... args) {
    log(LocationAwareLogger.INFO_INT, format, args);
  }

  public void warn(String format, Object... args) {
    log(LocationAwareLogger.WARN_INT, format, args);
  }

  public void error(String format, Object... args) {
    log(LocationAwareLogger.ERROR_INT, format, args);
  }

  public void debug(Throwable t) {
    debug(String.valueOf(t), t);
  }

  public void warn(Throwable t) {
    warn(String.valueOf(t), t);
  }

  public void error(Throwable t) {
    error(String.valueOf(t), t);
  }

  /**
   * The message is formatted here, so appenders that read only the message get the filled-in text.
   */
  private void log(int level, String format, Object[] args) {
    FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
    logger.log(null, FQCN, level, tuple.getMessage(), null, tuple.getThrowable());
    if (echo) {
      ConsoleLog.echo(level, tuple.getMessage(), tuple.getThrowable());
    }
  }
}
