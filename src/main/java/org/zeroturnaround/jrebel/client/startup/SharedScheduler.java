package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One background thread shared by the start-up tasks, so they run one after another and never
 * keep the JVM alive.
 */
public class SharedScheduler {

  private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "rebel-shared-scheduler");
    t.setDaemon(true);
    return t;
  });

  public static ScheduledExecutorService getExecutor() {
    return executor;
  }
}
