package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Renews the License Server offline seat while the user asks for it: an hourly check takes the
 * seat again for the configured offline duration once it has less than a day left. A refused
 * renewal leaves the seat as it is. The checks start when this class is first used.
 */
public class AutoRenewOfflineSeatScheduler {

  private static final Log log = Log.getInstance(AutoRenewOfflineSeatScheduler.class);
  private static final String KEY_AUTORENEW_OFFLINE = "license-server.autorenew-offline-seat";
  private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(1);
  private static final long RENEW_BEFORE = TimeUnit.DAYS.toMillis(1);
  private static Timer timer;

  static {
    schedule(isLSAutorenewOffline());
  }

  public static boolean isLSAutorenewOffline() {
    return PreferencesWrapper.getInstance().getBooleanPref(KEY_AUTORENEW_OFFLINE, false).getValue();
  }

  public static void setLSAutorenewOffline(boolean autorenew) {
    PreferencesWrapper.getInstance().getBooleanPref(KEY_AUTORENEW_OFFLINE, false).setValue(autorenew);
    schedule(autorenew);
  }

  private static synchronized void schedule(boolean autorenew) {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (autorenew) {
      timer = new Timer("rebel.autorenewOfflineSeat", true);
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          renewIfEnding();
        }
      }, 0, CHECK_INTERVAL);
    }
  }

  private static void renewIfEnding() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    Calendar end = status == null || status.license == null ? null : status.license.getValidUntil();
    if (end == null || !status.license.isOfflineLease() || end.getTimeInMillis() - System.currentTimeMillis() > RENEW_BEFORE) {
      return;
    }
    try {
      Watcher.getInstance().getLicensing().goOffline((Integer) JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault());
      log.info("Offline seat renewed");
    } catch (Licensing.ActivationException e) {
      log.warn("Offline seat renewal refused: {}", e.getFaultString());
    } catch (RuntimeException e) {
      log.error(e);
    }
  }
}
