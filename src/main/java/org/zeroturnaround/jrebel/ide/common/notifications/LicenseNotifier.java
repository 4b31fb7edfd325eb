package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.eclipse.notifications.LicenseWatcher;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Licence expiry popups: the licence watcher checks the real licence state every 30 minutes and
 * pops up at most once a day. While suspended (e.g. the activation dialog is open) the checks
 * show nothing.
 */
public class LicenseNotifier extends LicenseWatcher {

  private static final Log log = Log.getInstance(LicenseNotifier.class);
  private static final LicenseNotifier instance = new LicenseNotifier();

  private final AtomicBoolean started = new AtomicBoolean();
  private volatile boolean suspended;

  public static LicenseNotifier getInstance() {
    return instance;
  }

  /**
   * Starts the checks; later calls do nothing.
   */
  public static void init() {
    if (instance.started.compareAndSet(false, true)) {
      log.debug("Starting licence notifier");
      Thread t = new Thread(instance, "rebel-license-notifier");
      t.setDaemon(true);
      t.start();
    }
  }

  public void suspendNewNotifications() {
    suspended = true;
  }

  public void resumeNewNotifications() {
    suspended = false;
  }

  @Override
  protected void popupNotificationIfRequired() {
    if (suspended) {
      log.debug("Licence notifications suspended");
      return;
    }
    super.popupNotificationIfRequired();
  }
}
