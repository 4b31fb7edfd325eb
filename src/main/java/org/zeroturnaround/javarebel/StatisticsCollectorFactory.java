package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Classes are reloaded in the launched applications, not in the IDE, so the IDE's collector only
 * keeps its observers: no reload event arises here.
 */
public class StatisticsCollectorFactory {

  private static final StatisticsCollector INSTANCE = new StatisticsCollector() {
    private final List<RedeployStatisticsListener> listeners = new CopyOnWriteArrayList<RedeployStatisticsListener>();

    @Override
    public void addRedeployStatisticsObserver(RedeployStatisticsListener listener) {
      listeners.add(listener);
    }
  };

  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }
}
