package org.zeroturnaround.javarebel;

/**
 * Tells observers of each class reload.
 */
public interface StatisticsCollector {

  void addRedeployStatisticsObserver(RedeployStatisticsListener listener);

  interface RedeployStatisticsEvent {
    /**
     * Milliseconds the reload took.
     */
    int getTurnaroundTime();
  }

  interface RedeployStatisticsListener {
    void onRedeployStatisticsEvent(RedeployStatisticsEvent event);
  }
}
