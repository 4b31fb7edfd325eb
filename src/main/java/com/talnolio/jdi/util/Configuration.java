package com.talnolio.jdi.util;

/**
 * The IDE's settings for the debugger integration, set once when the integration starts.
 */
public abstract class Configuration {
  private static volatile Configuration instance;

  public static Configuration getInstance() {
    return instance;
  }

  public static void setInstance(Configuration configuration) {
    instance = configuration;
  }

  public abstract String ideIdentification();

  /**
   * The watcher of the JDWP connections, or null when none is wanted.
   */
  public abstract VMConnectionController createConnectionController();
}
