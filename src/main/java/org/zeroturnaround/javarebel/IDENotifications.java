package org.zeroturnaround.javarebel;

/**
 * Shows a licensing message to the user in the IDE.
 */
public interface IDENotifications {

  enum IDENotificationLevel {
    INFO, WARN, ERROR
  }

  enum IDENotificationType {
    LICENSE_SERVER
  }

  void notify(String title, String message, IDENotificationLevel level, IDENotificationType type);
}
