/*
 * Keeps a license-server seat reserved in the background while the current license comes from a
 * license server, is not an offline lease and is valid. init registers a Watcher listener that
 * starts or stops one daemon thread. That thread repeatedly calls doPeriodic to ask the licensing
 * engine for a seat, then waits on syncLock for a delay chosen from the returned token type.
 * gotSeatLastTime holds the last seat state, and listeners hear about changes, though a lost seat
 * is reported only while the licensing status is still valid. init only has effect once a Watcher
 * instance exists.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.logger.Log;

public final class LicenseServerSeatReserver {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerSeatReserver.class);

  private static volatile boolean started = false;
  private static volatile boolean running = false;
  private static volatile long delayInMinutes = 1;

  private static final CopyOnWriteArrayList<InitialSeatReservationListener> initialSeatReservationListeners = new CopyOnWriteArrayList<InitialSeatReservationListener>();

  public static void init() {
    Watcher.listenForLicenseChange(new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus licensingStatus) {
        if (hasLicenseServerLicense(licensingStatus) && !licensingStatus.license.isOfflineLease() && licensingStatus.isValid()) {
          start();
        } else {
          stop();
        }
      }
    });
  }

  private static void start() {
    log.trace("LicenseServerSeatReserver.start()");
    // started is set before the thread begins, so repeated valid statuses do not start a second
    // reserver thread.
    if (!started) {
      started = true;
      // A null last state makes the first doPeriodic result always count as a change and reach the
      // listeners.
      gotSeatLastTime = null; // initialize
      // start daemon
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          running = true;
          while (running) {
            try {
              int tokenType = doPeriodic();
              updateDelay(tokenType);
            } catch (Exception e) {
              log.error(e);
            }
            try {
              synchronized (syncLock) {
                // stop sets running to false and calls notifyAll under this same lock, which ends
                // the wait early so the loop exits without sleeping out the full delay.
                syncLock.wait(getDelay());
              }
            } catch (InterruptedException e) {
              running = false;
            }
          }
          // Cleared on exit so the next start reports its first result again.
          gotSeatLastTime = null; // clear
        }
      }, "rebel.lssr");
      thread.setDaemon(true);
      thread.start();
    }
  }

  private static void stop() {
    log.trace("LicenseServerSeatReserver.stop()");
    synchronized (syncLock) {
      running = false;
      started = false;
      syncLock.notifyAll();
    }
  }

  /**
   * @return token type of the reserved license, or -1 if there is none
   */
  private static int doPeriodic() {
    log.trace("LicenseServerSeatReserver.doPeriodic()");
    boolean gotSeat = false;
    try {
      if (Watcher.licensingGetter().getLicensing2() == null) {
        throw new AssertionError("Licensing not ready for reserving a seat");
      }
      LicensingStatus result = Watcher.licensingGetter().getLicensing2().reserveSeat();
      if (result != null && result.isValid()) {
        log.trace("reserved successfully");
        gotSeat = true;
      }
      if (result == null || result.license == null) {
        return -1;
      }
      return result.license.getLsTokenType();
    } catch (Licensing.ActivationException ignore) {
      log.trace("got error " + ignore);
      log.error(ignore);
    } finally {
      // finally runs on every path, including the early returns and the caught
      // ActivationException, where gotSeat stays false; with no earlier state and a failed
      // reservation, seatStateChanged(false) is called.
      if (gotSeatLastTime == null || !gotSeatLastTime.equals(gotSeat)) {
        seatStateChanged(gotSeat);
      }
    }
    return -1;
  }

  private static void seatStateChanged(boolean gotSeat) {
    try {
      gotSeatLastTime = gotSeat;
      log.debug("Got license server seat = " + gotSeat);
      if (gotSeat) {
        notifyInitialSeatReservationListeners(true);
      } else {
        LicensingStatus licensingStatus = Watcher.licensingGetter().getLicensing2().getLicensingStatus();
        if (licensingStatus.isValid()) {
          notifyInitialSeatReservationListeners(false);
        }
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  private static long getDelay() {
    // Converts minutes to milliseconds for Object.wait, for example 60 minutes gives 3,600,000 ms.
    return delayInMinutes * 60L * 1000L;
  }

  private static void updateDelay(int tokenType) {
    // Token type 1 re-reserves hourly; 0, -1 (no license or error) and any other value re-reserve
    // every minute.
    switch (tokenType) {
      case 0:
        delayInMinutes = 1;
      break;
      case 1:
        delayInMinutes = 60;
      break;
      default:
        delayInMinutes = 1;
      break;
    }
  }

  private static Boolean gotSeatLastTime = null;

  private static boolean hasLicenseServerLicense(LicensingStatus status) {
    // License source values 2 and 3 count as license-server licenses; a null status or license
    // counts as none.
    return status != null && status.license != null && (2 == status.license.getLicenseSource() || 3 == status
        .license.getLicenseSource());
  }

  private static final Object syncLock = new Object();

  public interface InitialSeatReservationListener {
    void onInitialSeatReservationFinished(boolean seatWasAcquired);
  }

  public static void addInitialSeatReservationListener(InitialSeatReservationListener listener) {
    initialSeatReservationListeners.add(listener);
  }

  private static void notifyInitialSeatReservationListeners(boolean seatWasAcquired) {
    // CopyOnWriteArrayList iterates over a snapshot, so adding listeners during notification is
    // allowed; each listener's exception is logged so the rest are still told.
    for (InitialSeatReservationListener listener : initialSeatReservationListeners) {
      try {
        listener.onInitialSeatReservationFinished(seatWasAcquired);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }
}
