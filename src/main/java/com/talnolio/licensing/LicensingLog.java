package com.talnolio.licensing;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.helpers.NOPAppender;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.jrebel.config.LogLevel;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public final class LicensingLog extends Log {

  /** Constant <code>JREBEL_LICENSING_LOG_FILENAME="jrebel-licensing.log"</code> */
  public static final String JREBEL_LICENSING_LOG_FILENAME = "jrebel-licensing.log";

  /**
   * Set at the start of init(), so a second call returns at once.
   */
  private static volatile boolean initialized = false;
  /**
   * Own logback context, apart from the default one, so these loggers write only to the appenders
   * attached here.
   */
  private static final LoggerContext loggerContext = new LoggerContext();

  static {
    init();
  }

  /**
   * Attaches a file appender writing to the licensing log in the configuration directory,
   * or a no-op appender if that fails.
   */
  private static void init() {
    // this method should be called from one thread in JVM
    if (initialized) {
      return;
    }
    // Set before the appender setup, so a failure below is not retried by a later call.
    initialized = true;

    Logger logger = loggerContext.getLogger("root");
    Appender<ILoggingEvent> appender;
    try {
      PatternLayoutEncoder encoder = createEncoder(loggerContext);

      FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
      fileAppender.setContext(loggerContext);
      String logFilePath = new File(JRebelConfiguration.getConfigurationDirectory(), JREBEL_LICENSING_LOG_FILENAME)
          .getAbsolutePath();
      fileAppender.setFile(logFilePath);
      fileAppender.setEncoder(encoder);
      fileAppender.start();
      appender = fileAppender;

      logger.addAppender(appender);
    } catch (Throwable e) {
      NOPAppender<ILoggingEvent> tmpAppender = new NOPAppender<ILoggingEvent>();
      tmpAppender.start();
      appender = tmpAppender;

      logger.addAppender(appender);
    }
  }

  /**
   * @param name a {@link java.lang.String} object.
   * @return a {@link com.talnolio.licensing.LicensingLog} object.
   */
  public static LicensingLog getInstance(@NotNull String name) {
    return new LicensingLog(name);
  }

  /**
   * @param name a {@link java.lang.String} object.
   */
  private LicensingLog(String name) {
    // Logger comes from the private context and so inherits the root appender set up in init().
    super(loggerContext.getLogger(name), false);
  }

  /** {@inheritDoc} */
  @Override
  public LogLevel getLogLevel() {
    // Always INFO, whatever level the base class would report.
    return LogLevel.INFO;
  }

}
