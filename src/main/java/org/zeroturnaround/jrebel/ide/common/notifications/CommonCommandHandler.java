package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Handles the link commands of notifications that mean the same in every IDE.
 */
public class CommonCommandHandler {

  private static final Log log = Log.getInstance(CommonCommandHandler.class);

  /**
   * Returns true when the command was handled here.
   */
  public static boolean handle(String command) {
    if (command != null && NotificationType.isBlockCommand(command)) {
      log.debug("Blocking notifications by {}", command);
      NotificationPermissions.blockNotificationByCommand(command);
      return true;
    }
    return false;
  }
}
