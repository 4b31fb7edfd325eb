package org.zeroturnaround.eclipse.jrebel.config;

import java.util.Arrays;
import java.util.List;

/**
 * Ordered from least to most detail. INFO is the level of a log that keeps out debug and trace
 * messages; the rebel.log setting offers OFF, DEBUG and TRACE.
 */
public enum LogLevel {
  OFF("false"), INFO("info"), DEBUG("true"), TRACE("trace");

  public final String propertyValue;

  private LogLevel(String propertyValue) {
    this.propertyValue = propertyValue;
  }

  /**
   * Null or unrecognised values map to OFF, so any unknown rebel.log value reads as OFF.
   */
  public static LogLevel fromPropertyValue(String value) {
    for (LogLevel logLevel : values()) {
      if (logLevel.propertyValue.equals(value))
        return logLevel;
    }
    return OFF;
  }

  public static List<LogLevel> getPreferredOrder() {
    return Arrays.asList(OFF, DEBUG, TRACE);
  }

  /**
   * For example "Debug" for DEBUG.
   */
  public String getNameForUI() {
    return name().charAt(0) + name().substring(1).toLowerCase();
  }
}
