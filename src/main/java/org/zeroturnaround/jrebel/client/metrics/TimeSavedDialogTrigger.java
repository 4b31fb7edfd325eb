/*
 * Runs a recurring background check that, while the "shown" preference is unset, reads the local
 * reload statistics and shows the dialog through the given provider when the threshold is met. The
 * preference is set first, so the dialog appears at most once.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Asks once how long a build and redeploy takes, so the time-saved figures use the user's own
 * time: as soon as the last 30 days hold MIN_RELOADS reloads (checked hourly).
 */
public class TimeSavedDialogTrigger {

  private static final Log log = Log.getInstance(TimeSavedDialogTrigger.class);

  static final int MIN_RELOADS = 20;

  public interface DialogResultProvider {
    void showDialog(MetricsConsent.DialogResultCallback callback);
  }

  public static void init(DialogResultProvider provider) {
    // The first check runs one minute after init, and each later one 60 minutes after the previous
    // ends; catching exceptions keeps the schedule alive, because an uncaught one would cancel it.
    SharedScheduler.getExecutor().scheduleWithFixedDelay(() -> {
      try {
        showIfNeeded(provider);
      } catch (RuntimeException e) {
        log.warn("Time-saved dialog check failed: {}", e.toString());
      }
    }, 1, 60, TimeUnit.MINUTES);
  }

  private static void showIfNeeded(DialogResultProvider provider) {
    BooleanPreference asked = PreferencesWrapper.getInstance().getBooleanPref("ide.time-saved-dialog.shown", false);
    if (asked.getValue()) {
      return;
    }
    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    // Redeploys and remote syncs count together: 12 + 8 = 20 reaches MIN_RELOADS.
    if (stats.getRedeployCountLast30Days() + stats.getRemoteSyncCountLast30Days() >= MIN_RELOADS) {
      // The flag is set before the dialog shows, so a dismissed or failed dialog is never asked
      // again; the answer is only logged.
      asked.setValue(true);
      provider.showDialog(result -> log.info("Time-saved dialog answered, saved: {}", result));
    }
  }
}
