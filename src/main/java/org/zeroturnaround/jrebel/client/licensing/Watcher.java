package org.zeroturnaround.jrebel.client.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.common.ListenerList;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Watches when license status changes and notifies listeners
 * Periodically polls license status
 */
public class Watcher {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

  // this is default delay, shortened while an activation is pending
  static volatile long delayRefreshIntervalSeconds = 3600;
  /**
   * Milliseconds, unlike delayRefreshIntervalSeconds.
   */
  static volatile long delayApiAvailabilityCheck = 60000;
  
  /**
   * 0 means no short-interval polling is active. Otherwise it holds the time of the latest change
   * to a pending activation.
   */
  private long pollStartTime = 0;

  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>();

  private final LicensingGetter licensingGetter;
  private volatile Thread refreshThread;
  /*non-private*/ volatile LicensingStatus lastLicensingStatus;

  private final ListenerList<Listener> licenseStatusChangeListeners = new ListenerList<Listener>();
  /** Told only of statuses that are not loading. */
  private final ListenerList<Listener> realStatusListeners = new ListenerList<Listener>();

  private static final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean();
  private static final AtomicReference<Timer> licenseAvailCheckTimer = new AtomicReference<Timer>();

  private Watcher(LicensingGetter licensingGetterArg) {
    licensingGetter = licensingGetterArg;
    if (isProbablyLicenseServer()) {
      // start with a loading status until the license server has answered
      lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    } else if (licensingGetter != null) {
      lastLicensingStatus = licensingGetter.getLicensing2().getLicensingStatus();
    }
  }

  // only the first call creates the instance and its refresh thread
  static void init(final LicensingGetter licensingGetter, boolean test) {
    // The null check is only a shortcut. compareAndSet decides, so a caller that loses the race
    // drops its Watcher and starts no thread.
    if (instance.get() == null) {
      final Watcher newone = new Watcher(licensingGetter);

      if (test) {
        // decreased to make tests faster 
        delayApiAvailabilityCheck = 5000;
      }
      
      if (instance.compareAndSet(null, newone)) {
        // Runs after the instance is set, so listenForLicenseChange finds it. Before that the
        // listener would be dropped.
        LicenseServerSeatReserver.init();
        newone.refreshThread = new Thread(new Runnable() {
          @Override
          public void run() {
            // The thread holds this monitor for its whole life. wait releases it, so
            // gotSomeLicensingStatus, wakeup and updateRefreshInterval can enter, and their notify
            // cuts the wait short.
            synchronized (newone) {
              while (!Thread.currentThread().isInterrupted()) {
                try {
                  newone.refreshLicenseStatus();
                } catch (Exception e) {
                  log.error(e);
                }
                try {
                  log.trace("waiting for " + delayRefreshIntervalSeconds + " sec");
                  newone.wait(delayRefreshIntervalSeconds * 1000L);
                } catch (InterruptedException ie) {
                  log.trace("Watcher shutting down");
                  // Restores the interrupt flag so the loop condition ends the thread.
                  Thread.currentThread().interrupt();
                }
              }
            }
          }
        }, "rebel.lwatch");
        newone.refreshThread.setDaemon(true);
        newone.refreshThread.start();
      }
    }
  }

  public static void init(final LicensingGetter licensingGetter) {
    init(licensingGetter, false);
  }

  /**
   * The watcher, started on first use over the default licensing engine.
   */
  public static Watcher getInstance() {
    if (instance.get() == null) {
      init(JRebelLicensing::getInstance);
    }
    return instance.get();
  }

  public JRebelLicensing getLicensing() {
    return licensingGetter.getLicensing2();
  }

  public static LicensingGetter licensingGetter() {
    // Throws NullPointerException before init or after dispose.
    return instance.get().licensingGetter;
  }

  /**
   * Check whether current preferred licensing source is license server.
   * Check is done on configuration, separate check from true asking the component for its state
   */
  public boolean isProbablyLicenseServer() {
    try {
      Integer prefLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
      // A missing or non-Integer value lands in the catch and counts as not a license server.
      return 1 == prefLicense ||
          2 == prefLicense;
    } catch (Exception e) {
      return false;
    }
  }

  public static interface Listener {
    void licenseStatusChanged(LicensingStatus licensingStatus);
  }

  /**
   * Listens for the license status changes done both by LicenseServerSeatReserver (seat acqusitions) or by periodic status polling
   */
  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange " + listener);
    Watcher watcher = instance.get();
    // Before init, the listener is silently ignored.
    if (watcher != null)
      watcher.licenseStatusChangeListeners.add(listener);
  }

  /**
   * Like listenForLicenseChange, but the listener skips loading statuses and is told the last
   * status at once when that is already a real one.
   */
  public void listenForRealLicenseStatus(Listener listener) {
    log.debug("listenForRealLicenseStatus " + listener);
    realStatusListeners.add(listener);
    LicensingStatus status = lastLicensingStatus;
    if (status != null && !status.isLoading()) {
      listener.licenseStatusChanged(status);
    }
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener " + listener);
    Watcher watcher = instance.get();
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.remove(listener);
      watcher.realStatusListeners.remove(listener);
    }
  }

  private void refreshLicenseStatus() {
    log.trace("Watcher.refreshLicenseStatus");
    JRebelLicensing currentLicensing = licensingGetter.getLicensing2();
    if (currentLicensing != null)
      currentLicensing.getLicensingStatus();
  }

  /**
   * After the acquisition or polling, component itself will notify IDE listeners
   */
  public static void gotSomeLicensingStatus(LicensingStatus licensingStatus) {
    log.trace("Watcher.gotSomeLicensingStatus() " + licensingStatus);
    Watcher watcher = instance.get();
    if (watcher == null) {
      return;
    }

    // Serializes with the refresh loop, which gives up this monitor only while waiting.
    synchronized (watcher) {  
      if (licensingStatus != null) {
        if (!licensingStatus.isValid()) {
          // Called for its side effect: it may start the availability check timer.
          isTrialRegistrationAPIAvailable(); // check&update trialRegistrationAPIAvailable status if no valid license found 
        }
        
        // compare current and last licensing statuses
        if (!licensingStatus.equals(watcher.lastLicensingStatus)) {
          log.debug("detected change in license. notifying listeners");

          // print old and new licensing statuses
          log.debug("previous: " + watcher.lastLicensingStatus);
          log.debug("new: " + licensingStatus);

          // notify interested listeners
          watcher.licenseStatusChanged(licensingStatus);
        }

        // log poller age
        if (watcher.pollStartTime != 0) {
          long age = System.currentTimeMillis() - watcher.pollStartTime;
          log.trace("poller age is " + age / 1000 + " seconds");
          // stop poller if more than 25 min (1500 sec) has passed since it's start
          if (age > 25 * 60000) {
            watcher.pollStartTime = 0;
            delayRefreshIntervalSeconds = 3600;
            log.trace("poller stopped");
          }
          
        }
      }
    }
  }

  /**
   * Called when a changed licensing status is detected. 
   */
  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("Watcher.licenseStatusChanged() " + newStatus);
    // Stored before listeners run, so getLastLicensingStatus already returns the new status inside
    // them.
    lastLicensingStatus = newStatus;

    // adjust refresh interval
    updateRefreshInterval(newStatus);

    // notify listeners
    List<Listener> listeners = new ArrayList<Listener>(licenseStatusChangeListeners.getListeners());
    if (!newStatus.isLoading()) {
      listeners.addAll(realStatusListeners.getListeners());
    }
    for (Watcher.Listener listener : listeners) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus newStatus) {
    if (newStatus.hasActivationStatus() && newStatus.getActivationStatus().isPending()) {
      // activation is pending, set shorter period
      delayRefreshIntervalSeconds = 60;
      pollStartTime = System.currentTimeMillis();
      synchronized (this) {
        // Wakes the refresh thread so the 60-second interval starts now instead of after the
        // hourly wait. Re-entering is fine when the caller already holds this monitor.
        notifyAll();
      }
    } else {
      delayRefreshIntervalSeconds = 3600;
    }
    log.trace("updateRefreshInterval to " + delayRefreshIntervalSeconds);
  }

  public static LicensingStatus getLastLicensingStatus() {
    Watcher initialized = instance.get();
    String message = (initialized == null ? "instance is not initialized" : (initialized.lastLicensingStatus != null ? initialized.lastLicensingStatus.toString() : null));
    log.trace("Watcher.getLastLicensingStatus() " + message);
    return initialized == null ? null : initialized.lastLicensingStatus;
  }

  /**
   * The licence of the last status, or null.
   */
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    LicensingStatus status = getLastLicensingStatus();
    return status == null ? null : status.license;
  }

  /**
   * Wakes up waiting threads 
   */
  public static void wakeup() {
    Watcher watcher = instance.get();
    if (watcher != null) {
      synchronized (watcher) {
        watcher.notifyAll();
      }
    }
  }

  /**
   * Returns true if the timer task is created, false otherwise 
   */
  /*non-private*/ static boolean isApiAvailabilityCheckTimerPresented() {
    return licenseAvailCheckTimer.get()!=null;
  }
  
  /**
   * Static synchronized, so it shares the class lock with stopConnectionCheckTimer and dispose.
   * The timer task calls this again from its own thread.
   */
  private static synchronized boolean checkTrialRegistrationAPIAvailable() {
    log.trace("Watcher is checking trialRegistrationAPIAvailable status");
    JRebelLicensing currentLicensing = null;

    Watcher initialized = instance.get();
    if (initialized != null) {
      currentLicensing = initialized.licensingGetter.getLicensing2();
      if (currentLicensing != null) {
        trialRegistrationAPIAvailable.set(currentLicensing.isTrialRegistrationAvailable());
      }
    }

    LicensingStatus status = Watcher.getLastLicensingStatus();
    boolean licenseFound = status == null ? false : status.hasLicense();

    // skip timer if either there is a license or trial registration API is available
    if (!licenseFound) {
      if (!trialRegistrationAPIAvailable.get()) {
        // We have to check periodically if the API is available

        if (licenseAvailCheckTimer.get()==null) {
          log.trace("Create timer to check Registration API availability, delay is " + delayApiAvailabilityCheck + "ms");
          final Timer timer = new Timer("JRRegAPIAvailCheckTimer", true);
          // Only one timer survives. A loser is cancelled before it runs anything.
          if (licenseAvailCheckTimer.compareAndSet(null, timer)) {
            timer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                    // Repeats every delayApiAvailabilityCheck ms: 60 s, or 5 s in tests.
                    if (checkTrialRegistrationAPIAvailable()) {
                      log.trace("LicenseAPI is available, timer is cancelling");
                      timer.cancel();
                      timer.purge();
                      // compareAndSet leaves alone a newer timer that has replaced this one.
                      licenseAvailCheckTimer.compareAndSet(timer, null);
                    } else {
                      log.trace("Timer LicenseAPI availability checking task has not detected connection");
                    }
                  }
                }, delayApiAvailabilityCheck, delayApiAvailabilityCheck);  
          } else {
            log.trace("Purge created timer because some process already has created one, time delay " + delayApiAvailabilityCheck + "ms");
            timer.cancel();
            timer.purge();
          }      
        }
      }
    } else {
      log.trace("Don't create timer task because license found");
      // A license found cancels any running check timer.
      stopConnectionCheckTimer();
    }
    return trialRegistrationAPIAvailable.get();
  }
  
  public static synchronized void stopConnectionCheckTimer() {
    // cancel timer if it is running
    Timer timer = licenseAvailCheckTimer.getAndSet(null); // remove running timer
    if (timer != null) {
      timer.cancel();
      timer.purge();
    }  
  }
  
  /**
   * Drops the instance, stops the refresh thread and the availability check timer
   */
  public static synchronized void dispose() {
    // Cleared first, so static calls from here on see no instance.
    Watcher theInstance = instance.getAndSet(null);
    stopConnectionCheckTimer();
    trialRegistrationAPIAvailable.set(false);
    if (theInstance != null) {
      theInstance.lastLicensingStatus = null;
      theInstance.licenseStatusChangeListeners.clear();
      theInstance.realStatusListeners.clear();
      Thread refresht = theInstance.refreshThread;
      if (refresht != null) {
        refresht.interrupt();
        try {
          // Waits for the refresh loop to exit. If interrupted, dispose stops waiting and goes on.
          refresht.join();
        } catch (InterruptedException ex) {
          // we do nothing
        }
      }
      theInstance.refreshThread = null;      
    }
  }

  // returns true if API is available, otherwise checks will be done periodically, see Watcher.checkTrialRegistrationAPIAvailable() implementation 
  public static boolean isTrialRegistrationAPIAvailable() { 
    boolean result = checkTrialRegistrationAPIAvailable(); 
    log.trace("trialRegistrationAPIAvailable=" + result);
    return result;
   }
}
