package org.zeroturnaround.jrebel.client.common;

import java.io.File;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public class JRebelCommon {

  /**
   * The user's .jrebel folder, where the agent and the IDE keep their settings and statistics.
   */
  public static File getUserHomeDir() {
    return JRebelConfiguration.getConfigurationDirectory();
  }
}
