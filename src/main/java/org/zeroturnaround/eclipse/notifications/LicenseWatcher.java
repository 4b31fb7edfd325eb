/*
 * Decides whether to show a license popup: when popups are enabled and isDateAfter accepts the
 * date read from the history file, JRebel's licensing status is queried. A valid evaluation with
 * one to five days left, or an invalid status with an error, stamps the history file with today's
 * date, then queues the matching notification on the SWT display thread.
 */
package org.zeroturnaround.eclipse.notifications;

import java.io.File;
import java.util.Date;

import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class LicenseWatcher extends AbstractDailyWatcher {

  @Override
  protected void popupNotificationIfRequired() {

    if (!NotificationManager.popupsEnabled()) {
      return;
    }

    Date lastPopup = readPopupHistory(getHistoryFile());
    if (isDateAfter(lastPopup)) {

      final LicensingStatus licenseInfo = JRebel.getLicensing().getLicensingStatus();

      if (licenseInfo.isValid()) {

        final Integer daysLeft = licenseInfo.evaluationExpiryDays();

        // Null, zero or more than five days shows nothing and leaves the history file unchanged,
        // so the check runs again next time; 5 shows a popup, 6 does not.
        if (daysLeft != null && (daysLeft > 0) && (daysLeft <= 5)) {

          writePopupHistory(getHistoryFile(), new Date());

          // The notification is UI work, so it is queued asynchronously on the display thread
          // rather than run on the calling thread.
          Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
              NotificationManager.notifyIfNotOpen(
                ExpirationImminentNotification.class,
                new ExpirationImminentNotification(daysLeft));
            }
          });
        }
      } else if (licenseInfo.hasError()) {

        writePopupHistory(getHistoryFile(), new Date());

        Display.getDefault().asyncExec(new Runnable() {

          @Override
          public void run() {
            NotificationManager.notifyIfNotOpen(
              LicenseExpiredNotification.class,
              new LicenseExpiredNotification(licenseInfo.error));
          }
        });
      }
    }
  }

  @Override
  protected File getHistoryFile() {
    // The file is named licensecheckhistory and sits in JRebel's user home directory.
    return new File(JRebel.getUserHomeDir(), "licensecheckhistory");
  }
}
