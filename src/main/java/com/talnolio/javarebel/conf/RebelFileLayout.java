package com.talnolio.javarebel.conf;

import java.io.File;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * Where the agent's files lie: all under the user's .jrebel folder unless a system property
 * names another place.
 */
public class RebelFileLayout {

  static File getPropertiesFile() {
    String path = System.getProperty("rebel.properties");
    return path != null ? new File(path) : new File(JRebelCommon.getUserHomeDir(), "jrebel.properties");
  }

  /**
   * The -Drebel.metadata.path directory the agent runs with, else .jrebel/metadata.
   */
  public static File getPreferredMetaDataDir() {
    String path = RebelConf.getProperty("rebel.metadata.path");
    return path != null ? new File(path) : new File(JRebelCommon.getUserHomeDir(), "metadata");
  }
}
