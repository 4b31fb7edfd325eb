package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * The local reload statistics, read anew from the user's rebel folder on each call.
 */
public class MetricsStatisticsProvider {

  public static MetricsStatistics getInstance() {
    return new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir());
  }
}
