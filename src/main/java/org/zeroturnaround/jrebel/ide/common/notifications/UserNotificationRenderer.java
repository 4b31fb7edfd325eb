package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Shows notifications in the IDE's own UI.
 */
public interface UserNotificationRenderer {

  void renderNotification(UserNotifications source, Notification notification);
}
