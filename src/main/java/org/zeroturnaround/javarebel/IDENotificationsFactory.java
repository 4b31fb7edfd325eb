/*
 * Shows each licensing notification as a popup by mapping the level to DynamicNotification.Level
 * by name; the type argument is ignored. The mapping relies on that enum having INFO, WARN and
 * ERROR.
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;

/**
 * In Eclipse a licensing notification is a popup of the same level.
 */
public class IDENotificationsFactory {

  private static final IDENotifications INSTANCE = new IDENotifications() {
    @Override
    public void notify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
      NotificationManager.notify(new DynamicNotification(title, message, DynamicNotification.Level.valueOf(level.name())));
    }
  };

  public static IDENotifications getInstance() {
    return INSTANCE;
  }
}
