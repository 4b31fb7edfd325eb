package com.talnolio.jrebel.remoting.configuration;

/**
 * rebel.xml or rebel-remote.xml cannot be read or describes nothing to synchronize.
 */
public class ConfigurationError extends Exception {

  public ConfigurationError(String message) {
    super(message);
  }
}
