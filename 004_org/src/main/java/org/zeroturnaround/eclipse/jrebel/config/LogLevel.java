package org.zeroturnaround.eclipse.jrebel.config;

public enum LogLevel {
  OFF("false"), DEBUG("true"), TRACE("trace");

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
}
