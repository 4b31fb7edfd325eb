/*
 * Builds notifications through startNotification, and send() queues each one on a single daemon
 * scheduler thread after its delay. When a notification is due, show() runs on that thread and
 * drops it if its type is blocked, its condition fails, or its ONCE type was already shown.
 * Anything left goes to the renderer set through setRenderer, and if no renderer is set when a
 * notification falls due, that notification is dropped.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Entry point for notifications to the user. Sent notifications are checked (blocked type, repeat,
 * condition) when due, on a background thread, and handed to the IDE's renderer.
 */
public class UserNotifications {

  private static final Log log = Log.getInstance(UserNotifications.class);
  private static final UserNotifications instance = new UserNotifications();

  /**
   * Daemon, so pending notifications never keep the JVM from exiting; the one thread handles due
   * notifications in order of their due time.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "rebel-user-notifications");
    t.setDaemon(true);
    return t;
  });
  // Types already shown in this session, for Repeat.ONCE.
  private final Set<NotificationType> shownTypes = ConcurrentHashMap.newKeySet();
  private volatile UserNotificationRenderer renderer;

  public static UserNotifications getInstance() {
    return instance;
  }

  public void setRenderer(UserNotificationRenderer renderer) {
    this.renderer = renderer;
  }

  public Notification startNotification(Repeat repeat, Area area, Level level) {
    return new Notification(this, repeat, area, level);
  }

  void send(Notification notification) {
    log.debug("Sending {}", notification);
    // The delay is 5000 ms unless immediate() set it to 0.
    executor.schedule(() -> show(notification), notification.getDelay(), TimeUnit.MILLISECONDS);
  }

  private void show(Notification notification) {
    try {
      NotificationType type = notification.getType();
      if (type != null && NotificationPermissions.isBlocked(type)) {
        log.debug("Notification type {} is blocked", type);
        return;
      }
      if (!notification.isConditionMet(this)) {
        log.debug("Condition not met for {}", notification);
        return;
      }
      // This runs after the condition check, so a notification dropped by its condition does not
      // use up its type's one showing; add returns false when the type was already shown.
      if (notification.getRepeat() == Repeat.ONCE && type != null && !shownTypes.add(type)) {
        log.debug("Notification type {} already shown", type);
        return;
      }
      // The renderer is read once into a local, so a concurrent setRenderer can't swap it between
      // the null check and the call.
      UserNotificationRenderer r = renderer;
      if (r == null) {
        log.warn("No renderer for {}", notification);
        return;
      }
      r.renderNotification(this, notification);
    } catch (Exception e) {
      log.error("Failed to show notification", e);
    }
  }
}
