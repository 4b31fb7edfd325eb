package com.talnolio.javarebel;

/**
 * Pauses the calling thread; an interrupt ends the pause early and keeps the interrupt flag set.
 */
final class Sleeper {

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
