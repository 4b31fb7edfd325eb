/*
 * Loads a properties file into this map on construction and offers typed lookups on it; when
 * nothing is loaded, the only key set is the version key, with the value "2".
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JRebelProperties extends Properties {

  private static final long serialVersionUID = 1L;

  private static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";

  private static final String VERSION_2 = "2";

  private static final String REBEL_STATS_TIME = "rebel.stats.time";
  private static final String REBEL_LICENSE_PATH = "rebel.license";

  public JRebelProperties(File file) {
    boolean loaded = false;
    // isFile is false for a missing path and for a directory, and both end at the version marker
    // below.
    if (file.isFile()) {
      InputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(file));
        load(in);
        loaded = true;
      } catch (IOException e) {
        // A read failure aborts construction with an unchecked exception rather than leaving a
        // partly filled map.
        throw new RuntimeException(e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {}
        }
      }
    }

    if (!loaded) {
      // if properties not yet saved.
      this.setProperty(REBEL_PROPERTIES_VERSION, VERSION_2);
    }
  }

  public int getInteger(String key, int defVal) {
    String prop = getProperty(key);
    if (prop == null)
      return defVal;

    try {
      // Example: "12" gives 12, while "12s" or an empty value falls back to defVal.
      return Integer.parseInt(prop);
    } catch (NumberFormatException e) {
      return defVal;
    }
  }

  public int getTurnaroundTime() {
    return getInteger(REBEL_STATS_TIME, 0);
  }

  public String getExternalLicensePath() {
    return getProperty(REBEL_LICENSE_PATH);
  }
}
