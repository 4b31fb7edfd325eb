/*
 * Loads a home folder's rebel.stats properties once, at construction, and answers every count by
 * summing per-day entries over an inclusive range of days. Keys are a kind prefix plus an ISO day
 * after the first dot. Undated keys and unparsable counts are skipped. Days are taken in the
 * system default time zone. The redeploy length comes from the agent setting instead of the file.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

/**
 * Reads the statistics the agent keeps in the user's rebel folder. The file "rebel.stats" holds
 * one count per day, e.g. "redeploys.2024-05-01=12" and "remote-syncs.2024-05-01=3"; the redeploy
 * time is the agent setting "rebel.stats.time" (seconds).
 */
public class MetricsStatisticsImpl implements MetricsStatistics {

  private static final String REDEPLOYS = "redeploys.";
  private static final String REMOTE_SYNCS = "remote-syncs.";
  /**
   * Used when the setting is missing or not a number.
   */
  private static final int DEFAULT_REDEPLOY_SECONDS = 146;

  private final Properties stats;

  public MetricsStatisticsImpl(File homeDir) {
    stats = load(new File(homeDir, "rebel.stats"));
  }

  private static Properties load(File file) {
    Properties props = new Properties();
    // A missing file leaves the properties empty, so every count is 0.
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        // unreadable statistics count as none
      }
    }
    return props;
  }

  public float getRedeployLengthInSeconds() {
    try {
      // A null setting makes trim throw and a bad number makes parseFloat throw; both are caught
      // below.
      return Float.parseFloat(RebelConf.getProperty("rebel.stats.time").trim());
    } catch (RuntimeException e) {
      return DEFAULT_REDEPLOY_SECONDS;
    }
  }

  public int getRedeployCountLast30Days() {
    // Twenty-nine days back through today is 30 days, with both ends included.
    return (int) count(REDEPLOYS, today().minusDays(29), today());
  }

  public int getRemoteSyncCountLast30Days() {
    return (int) count(REMOTE_SYNCS, today().minusDays(29), today());
  }

  public int getHistoryLengthInDays() {
    LocalDate first = null;
    for (String key : stats.stringPropertyNames()) {
      LocalDate day = dayOf(key);
      // Both kinds of key count, so the earliest day of either sets the history.
      if (day != null && (first == null || day.isBefore(first))) {
        first = day;
      }
    }
    // Only today on record gives 0. A first day in the future is clamped to 0.
    return first == null ? 0 : (int) Math.max(0, ChronoUnit.DAYS.between(first, today()));
  }

  public long getTotalRedeployCount(long time) {
    // LocalDate.MIN takes in all earlier days; days after the given one are left out.
    return count(REDEPLOYS, LocalDate.MIN, day(time));
  }

  public long getTotalRemoteSyncCount(long time) {
    return count(REMOTE_SYNCS, LocalDate.MIN, day(time));
  }

  /** The counts of the given kind for the days from..to, both included. */
  private long count(String prefix, LocalDate from, LocalDate to) {
    long total = 0;
    for (String key : stats.stringPropertyNames()) {
      LocalDate day = dayOf(key);
      // The prefix check is needed because dayOf ignores the part before the dot.
      if (key.startsWith(prefix) && day != null && !day.isBefore(from) && !day.isAfter(to)) {
        try {
          // A negative count adds nothing.
          total += Math.max(0, Long.parseLong(stats.getProperty(key).trim()));
        } catch (NumberFormatException e) {
          // a broken count is skipped
        }
      }
    }
    return total;
  }

  private static LocalDate dayOf(String key) {
    try {
      // Without a dot, indexOf gives -1, so the whole key is parsed and fails.
      return LocalDate.parse(key.substring(key.indexOf('.') + 1));
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static LocalDate day(long time) {
    return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  private static LocalDate today() {
    return day(System.currentTimeMillis());
  }
}
