package org.zeroturnaround.javarebel.reporting.stats;

/**
 * Reloads counted on this machine: redeploys the agent spared and syncs to remote servers.
 */
public interface MetricsStatistics {

  /** The time one build and redeploy takes without reloading, as the user set it. */
  float getRedeployLengthInSeconds();

  /** Today and the 29 days before it. */
  int getRedeployCountLast30Days();

  int getRemoteSyncCountLast30Days();

  /** Whole days from the first day with statistics to today; 0 when there is none. */
  int getHistoryLengthInDays();

  /** All redeploys counted up to the day of the given time (milliseconds). */
  long getTotalRedeployCount(long time);

  long getTotalRemoteSyncCount(long time);
}
