/*
 * Builds a short English message about how much time JRebel saved, using the shared metrics
 * statistics. The first line multiplies the redeploy plus remote-sync counts for the last 30 days
 * by the average redeploy length. A second line with all-time totals is added once the history
 * exceeds 60 days.
 */
package org.zeroturnaround.jrebel.client.stats;

import java.text.NumberFormat;
import java.util.Locale;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;

public class TimeSavedStats {

  public static String getText() {
    MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    nf.setMinimumFractionDigits(0);
    // Uses Locale.US with 0 to 1 fraction digits: 0.5 hours prints as "0.5", 1.0 as "1" and
    // 1234.56 as "1,234.6".
    nf.setMaximumFractionDigits(1);
    float secPerRedeploy = statistics.getRedeployLengthInSeconds();

    int reloadCountLast30Days = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    String hours = getTimeSavedInHours(reloadCountLast30Days, secPerRedeploy, nf);
    // A history of 0 days means today only, so it shows 1; a history of 29 days or more is capped
    // at 30.
    int totalPeriodLessThan30Days = statistics.getHistoryLengthInDays() > 29 ? 30 : statistics.getHistoryLengthInDays() + 1; // to start count from today

    StringBuilder builder = new StringBuilder();
    builder.append("Over the last ").append(totalPeriodLessThan30Days).append(" days JRebel prevented at least ").
            append(reloadCountLast30Days).append(" redeploys, saving you about ").append(hours).append(" hours.\n");

    if (statistics.getHistoryLengthInDays() > 60) {
      long now = System.currentTimeMillis();
      long totalReloadCount = statistics.getTotalRedeployCount(now) + statistics.getTotalRemoteSyncCount(now);

      String totalHours = getTimeSavedInHours(totalReloadCount, secPerRedeploy, nf);

      builder.
              append("JRebel has prevented at least ").append(totalReloadCount).
              append(" redeploys in total, saving you about ").append(totalHours).append(" hours.\n");
    }
    return builder.toString();
  }

  /**
   * For example, 120 reloads at 15 seconds each give 1800 seconds, which is formatted as "0.5".
   */
  private static String getTimeSavedInHours(long redeployCount, float secPerRedeploy, NumberFormat nf) {
    return nf.format((double) redeployCount * secPerRedeploy / 3600.0);
  }
}
