package org.zeroturnaround.jrebel.client.stats;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.zeroturnaround.eclipse.notifications.RebelStats;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;

/**
 * The statistics file the agent writes ("rebel.stats" in the user's rebel folder), read as the
 * Overview page's statistics read it: every redeploy and remote sync counted up to today. The
 * hours saved are worked out by RebelStats from the configured redeploy time.
 */
public class StatsFile {

  private final long reloads;

  public StatsFile(File file) throws IOException {
    MetricsStatistics statistics = new MetricsStatisticsImpl(file.getParentFile());
    long now = System.currentTimeMillis();
    reloads = statistics.getTotalRedeployCount(now) + statistics.getTotalRemoteSyncCount(now);
  }

  public Duration getTotalSavedTime() {
    return Duration.ofHours(new RebelStats(reloads).hoursSaved());
  }
}
