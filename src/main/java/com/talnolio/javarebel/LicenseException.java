package com.talnolio.javarebel;

/**
 * A License Server request that failed: no connection, an HTTP error or a refusing reply.
 */
public class LicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
