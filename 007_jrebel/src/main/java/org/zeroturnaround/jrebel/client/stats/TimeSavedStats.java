/*
 * Builds a user-facing message estimating hours saved, using redeploy metrics loaded from the
 * user's home directory. Saved hours are the redeploy count multiplied by the average seconds per
 * redeploy, then converted to hours. A second sentence with all-time totals is appended only when
 * the recorded history is longer than 60 days.
 */
package org.zeroturnaround.jrebel.client.stats;

import java.text.NumberFormat;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * Calculates total time savings based on saved stats.
 */
public class TimeSavedStats {

  /**
   * @return the message with the amount of time saved by JRebel.
   */
  public static String getText() {
    MetricsStatistics metricsStats = new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir());
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMinimumFractionDigits(0);
    nf.setMaximumFractionDigits(1);

    float secPerRedeploy = metricsStats.getRedeployLengthInSeconds();

    String timeSaved = getTimeSavedInHours(metricsStats.getRedeployCountLast30Days(), secPerRedeploy, nf);

    // History of 30 or more days shows 30; shorter history shows days plus one, so a 12-day
    // history reads "13 days" and a zero-day history reads "1 days".
    int totalPeriodLessThan30Days = metricsStats.getHistoryLengthInDays() > 29 ? 30 :
        metricsStats.getHistoryLengthInDays() + 1;

    StringBuilder builder = new StringBuilder();
    builder.append("Over the last ").append(totalPeriodLessThan30Days)
        .append(" days JRebel prevented at least ").append(metricsStats.getRedeployCountLast30Days())
        .append(" redeploys, saving you about ").append(timeSaved).append(" hours.\n");
    if (metricsStats.getHistoryLengthInDays() > 60) {
      String totalTimeSaved =
          getTimeSavedInHours(metricsStats.getTotalRedeployCount(System.currentTimeMillis()), secPerRedeploy, nf);
      builder.append("JRebel has prevented at least ").append(metricsStats.getTotalRedeployCount(System.currentTimeMillis()))
          .append(" redeploys in total, saving you about ").append(totalTimeSaved).append(" hours.\n");
    }
    return builder.toString();
  }


  private static String getTimeSavedInHours(long redeployCount, float secPerRedeploy, NumberFormat nf) {
    // Example: 120 redeploys at 45 s gives 5400 / 3600 = 1.5, formatted as "1.5"; an exact 2.0
    // prints as "2" because zero fraction digits are allowed.
    return nf.format((double) redeployCount * secPerRedeploy / (60.0 * 60.0));
  }

}
