package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The agent's configuration: system properties first, then the properties file named by
 * -Drebel.properties, else jrebel.properties in the user's .jrebel folder. The file is read on
 * each lookup, so a change on disk is seen at once.
 */
public class RebelConf {

  public static String getProperty(String key) {
    String value = System.getProperty(key);
    return value != null ? value : load().getProperty(key);
  }

  /**
   * Only "true" (any case) counts as true; a missing key gives the default.
   */
  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /**
   * The rebel.version setting, else the version of the agent the IDE runs.
   */
  public static String getRebelVersion() {
    String version = getProperty("rebel.version");
    return version != null ? version : JRebelClientAdapter.getInstance().getClientSettings().getCoreVersion();
  }

  public static String getRebelUser() {
    return System.getProperty("user.name");
  }

  private static Properties load() {
    Properties props = new Properties();
    File file = RebelFileLayout.getPropertiesFile();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (Exception e) {
        // An unreadable file counts as empty.
      }
    }
    return props;
  }
}
