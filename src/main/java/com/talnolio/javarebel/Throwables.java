package com.talnolio.javarebel;

/**
 * One-line description of an error for the licensing log, e.g. "java.net.ConnectException: refused".
 */
final class Throwables {

  static String describe(Throwable t) {
    return t == null ? "" : t.getClass().getName() + ": " + t.getMessage();
  }
}
