/*
 * Reacts to each stats reload by checking whether the total redeploy time saved has crossed a new
 * milestone, and shows a RedeployStatsPopup only within allowed hours. The hour count at the last
 * popup is kept as one text line in a popuphistory file under the JRebel user home directory, so
 * milestones are not repeated across restarts.
 */
package org.zeroturnaround.eclipse.notifications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.StatsFile;

public class EclipseStatsWatcher extends RebelStatsFileWatcher {
  private static final Log log = Log.getInstance(EclipseStatsWatcher.class);

  private static final String POPUP_HISTORY_FILE = "popuphistory";

  /**
   * Allowed times are Monday to Thursday from 9:00 to 18:59, Friday from 9:00 on, and all of
   * Saturday and Sunday. For example, Tuesday 20:00 gives false and Friday 22:00 gives true.
   */
  private boolean theStarsAreRight() {
    Calendar now = Calendar.getInstance();
    int day = now.get(Calendar.DAY_OF_WEEK);
    int hour = now.get(Calendar.HOUR_OF_DAY);

    if (day >= Calendar.MONDAY && day <= Calendar.THURSDAY) {
      if (hour >= 9 && hour < 19) {
        return true;
      }
      return false;
    } else if (day == Calendar.FRIDAY) {
      if (hour >= 9) {
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected void statsUpdated(StatsFile stats) {
    File histFile = this.getHistoryFile();
    int lastPopupAt = readPopupHistory(histFile);
    int hoursSaved = (int) stats.getTotalSavedTime().toHours();
    // History is written only when a milestone is found. With the last popup at 25 hours and 30
    // now, no milestone lies in (25, 30], so nothing is stored and 25 stays the baseline.
    if (theStarsAreRight() && hoursSaved > lastPopupAt) {
      RedeployStatsPopup.Data notifData = RedeployStatsPopup.getNotificationData(lastPopupAt, hoursSaved);
      if (notifData != null) {
        lastPopupAt = hoursSaved;
        writePopupHistory(histFile, lastPopupAt);
        NotificationManager.notify(new RedeployStatsPopup(stats, notifData));
      }
    }
  }

  private File getHistoryFile() {
    File rebelUserDir = JRebel.getUserHomeDir();
    if (!rebelUserDir.exists()) {
      rebelUserDir.mkdir();
    }
    return new File(rebelUserDir, POPUP_HISTORY_FILE);
  }

  /**
   * A missing or empty file, or a first line that is not an integer, yields 0, so every milestone
   * reached counts as new.
   */
  protected int readPopupHistory(File histFile) {
    int retVal = 0;
    if (histFile.exists()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(histFile));
        String line = null;
        if ((line = reader.readLine()) != null) {
          retVal = Integer.parseInt(line);
        }
      } catch (Exception e) {
        log.warn(e);
      } finally {
        IOUtils.closeQuietly(reader);
      }
    }
    return retVal;
  }

  protected void writePopupHistory(File histFile, int lastPopupAt) {
    try (FileWriter writer = new FileWriter(histFile)) {
      writer.write("" + lastPopupAt + "\n");
    } catch (IOException e) {
      log.warn(e);
    }
  }

}
