package org.zeroturnaround.javarebel;

import com.talnolio.licensing.LicensingLoggerImpl;

/**
 * Licensing loggers write to the licensing log and the IDE log (LicensingLoggerImpl).
 */
public class LicensingLoggerFactory {

  private static final LicensingLogger.Factory FACTORY = new LicensingLoggerImpl.FactoryImpl();

  public static LicensingLogger getInstance(String name) {
    return FACTORY.prefix(name);
  }
}
