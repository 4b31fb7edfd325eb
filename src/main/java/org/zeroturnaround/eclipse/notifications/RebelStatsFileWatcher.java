/*
 * Runnable that waits for the plugin bundle to become active and loads the JRebel stats file once.
 * It then polls the file every 5 seconds and passes a fresh StatsFile to the subclass whenever the
 * modification time grows. Another thread stops the loop with setShouldStop.
 */
package org.zeroturnaround.eclipse.notifications;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.StatsFile;

public abstract class RebelStatsFileWatcher implements Runnable {
  private static final Log log = Log.getInstance(RebelStatsFileWatcher.class);

  private static final long UPDATE_INTERVAL = 1000 * 5; // 5s
  /**
   * Volatile, so a stop requested from another thread is seen by the polling loop.
   */
  private volatile boolean shouldStop = false;

  protected abstract void statsUpdated(StatsFile stats);

  public final void setShouldStop() {
    this.shouldStop = true;
  }

  @Override
  public void run() {
    waitForBundleStart();
    File statsFile = JRebel.getDefault().getStatsFile();
    log.info("loading stats from " + statsFile.getPath());
    // Starting at 0 means a file that appears later is loaded on its first check, since any real
    // modification time is larger.
    long lastMod = 0L;
    try {
      if (statsFile.isFile()) {
        lastMod = statsFile.lastModified();
        StatsFile stats = this.getStatistics(statsFile);
        statsUpdated(stats);
      }
    } catch (IOException e) {
      log.warn(e);
    }
    while (!shouldStop) {
      try {
        Thread.sleep(UPDATE_INTERVAL);
        if (statsFile.isFile()) {
          long newLastMod = statsFile.lastModified();
          try {
            // lastMod is advanced before loading, so a file that fails to parse is not retried
            // until it is modified again.
            if (newLastMod > lastMod) {
              lastMod = newLastMod;
              StatsFile stats = this.getStatistics(statsFile);
              statsUpdated(stats);
            }
          } catch (IOException e) {
            log.error(e);
          }
        }
      } catch (InterruptedException e) {
        log.warn(e);
      }
    }
  }

  /**
   * Same wait as in AbstractDailyWatcher: no wait if the plugin instance is absent, and 500 ms
   * polling otherwise. A vanished plugin instance sets shouldStop, so run loads the file once and
   * never enters its polling loop.
   */
  private void waitForBundleStart() {
    if (RebelPlugin.getDefault() == null) return;
    int bundleState = RebelPlugin.getDefault().getBundle().getState();

    while (!shouldStop && bundleState != Bundle.ACTIVE) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        log.warn(e);
      } finally {
        if (RebelPlugin.getDefault() != null) {
          bundleState = RebelPlugin.getDefault().getBundle().getState();
        } else {
          shouldStop = true;
        }
      }
    }
  }

  private StatsFile getStatistics(File statsFile) throws IOException {
    return new StatsFile(statsFile);
  }
}
