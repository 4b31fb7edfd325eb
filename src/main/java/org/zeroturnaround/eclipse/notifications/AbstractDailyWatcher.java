/*
 * Background thread that waits for the plugin bundle to become active, then asks the subclass
 * whether to show a notification, once at start and then every 30 minutes. Subclasses supply the
 * check and the history file, and can use the history helpers and isDateAfter to store the last
 * popup date and compare it by calendar day. Only the inherited shouldStop flag ends the loop.
 */
package org.zeroturnaround.eclipse.notifications;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Runs every 30 minutes and pops up a notification if the subclass decides it is required.
 *
 */
public abstract class AbstractDailyWatcher extends StoppableThread {
  private static final Log log = Log.getInstance(AbstractDailyWatcher.class);

  private static final long UPDATE_INTERVAL = 1000 * 60 * 30; // 30m

  public void clearHistory() {
    File h = getHistoryFile();
    h.delete();
  }

  @Override
  public void run() {
    waitForBundleStart();
    popupNotificationIfRequired();

    // An interrupt only cuts the current sleep short: it is logged, that round's check is skipped,
    // and the loop goes on until shouldStop is set.
    while (!shouldStop) {
      try {
        Thread.sleep(UPDATE_INTERVAL);
        popupNotificationIfRequired();
      } catch (InterruptedException e) {
        log.warn(e);
      }
    }
  }

  private void truncToDate(Calendar cal) {
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Compares calendar days, not instants. A date at 23:00 yesterday with now at 00:10 gives true,
   * and any time earlier today gives false. A null date, as from a missing history, counts as
   * after.
   */
  protected boolean isDateAfter(Date date) {
    if (date == null) {
      return true;
    }
    Calendar now = Calendar.getInstance();
    truncToDate(now);
    Calendar then = Calendar.getInstance();
    then.setTime(date);
    truncToDate(then);
    return now.after(then);
  }

  protected abstract void popupNotificationIfRequired();

  protected abstract File getHistoryFile();

  /**
   * Returns null both when the file is absent and when it cannot be read as a serialized Date.
   */
  protected Date readPopupHistory(File histFile) {
    Date retVal = null;
    if (histFile.exists()) {
      try {
        FileInputStream fis = new FileInputStream(histFile);
        try {
          ObjectInputStream in = new ObjectInputStream(fis);
          retVal = (Date) in.readObject();
        } finally {
          fis.close();
        }
      } catch (Exception e) {
        log.error(e);
        retVal = null;
      }
    }
    return retVal;
  }

  /**
   * Overwrites any earlier history; a write failure is only logged.
   */
  protected void writePopupHistory(File histFile, Date date) {
    try {
      FileOutputStream fos = new FileOutputStream(histFile);
      try {
        ObjectOutputStream out = new ObjectOutputStream(fos);
        out.writeObject(date);
        out.flush();
      } finally {
        fos.close();
      }
    } catch (IOException e) {
      log.error(e);
    }
  }

  /**
   * Returns at once if the plugin instance is not available; otherwise polls every 500 ms. If the
   * plugin instance disappears while waiting, shouldStop is set, which also ends the loop in run.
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

}
