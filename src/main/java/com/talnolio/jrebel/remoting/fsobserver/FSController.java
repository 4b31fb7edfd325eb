package com.talnolio.jrebel.remoting.fsobserver;

/**
 * Base of the objects that own a module's folder observer.
 */
public abstract class FSController {

  /**
   * The files that make up a module's remote configuration; a change to one reloads it.
   */
  public static boolean isConfigurationFile(String fileName) {
    return "rebel.xml".equals(fileName) || "rebel-remote.xml".equals(fileName);
  }
}
