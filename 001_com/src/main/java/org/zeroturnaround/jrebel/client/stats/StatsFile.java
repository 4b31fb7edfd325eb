package org.zeroturnaround.jrebel.client.stats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import org.zeroturnaround.eclipse.notifications.RebelStats;

/**
 * The statistics file the agent writes (a properties file): "redeploys" holds the number of
 * redeploys the agent spared so far.
 */
public class StatsFile {

  private final long redeploys;

  public StatsFile(File file) throws IOException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    long count;
    try {
      count = Long.parseLong(props.getProperty("redeploys", "0").trim());
    } catch (NumberFormatException e) {
      count = 0;
    }
    redeploys = count;
  }

  /**
   * The redeploys times the configured redeploy time, in whole hours.
   */
  public Duration getTotalSavedTime() {
    return Duration.ofHours(new RebelStats(redeploys).hoursSaved());
  }
}
