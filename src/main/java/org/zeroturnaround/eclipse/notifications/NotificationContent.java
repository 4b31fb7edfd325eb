/*
 * Immutable value grouping a notification's title and body text with its DynamicNotification
 * severity level.
 */
package org.zeroturnaround.eclipse.notifications;

public class NotificationContent {
  public final String title;
  public final String body;
  public final DynamicNotification.Level level;

  /**
   * Stores each argument as given, with no null checks.
   */
  public NotificationContent(String title, String body, DynamicNotification.Level level) {
    this.title = title;
    this.body = body;
    this.level = level;
  }
}
