package org.zeroturnaround.jrebel.client.update;

/**
 * Finds the newest released version of the IDE plug-in.
 */
public interface PluginLatestVersionProvider {

  /** Null when it cannot be found. */
  String getLatestVersion();
}
