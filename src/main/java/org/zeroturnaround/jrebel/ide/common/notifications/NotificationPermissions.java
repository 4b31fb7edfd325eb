package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.StorageProperty;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Notification types the user has blocked ("Don't show this again"), kept as a comma separated id
 * list in the IDE storage.
 */
public class NotificationPermissions {

  private static final Log log = Log.getInstance(NotificationPermissions.class);
  private static final String KEY_BLOCKED = "notifications.blocked";

  /**
   * Blocks the type of a block command together with the types it names as dependants. An unknown
   * command blocks nothing.
   */
  public static synchronized void blockNotificationByCommand(String command) {
    NotificationType type = NotificationType.getTypeForCommand(command);
    StorageProperty<String> property = property();
    if (type == null || property == null) {
      log.warn("Cannot block notifications by command {}", command);
      return;
    }
    Set<String> blocked = parse(property.get());
    blocked.addAll(type.getBlockedIds());
    property.set(String.join(",", blocked));
    log.info("Blocked notifications {}", blocked);
  }

  public static synchronized void resetBlockedTypes() {
    StorageProperty<String> property = property();
    if (property != null) {
      property.set(null);
    }
  }

  static synchronized boolean isBlocked(NotificationType type) {
    StorageProperty<String> property = property();
    return property != null && parse(property.get()).contains(type.id);
  }

  private static Set<String> parse(String value) {
    Set<String> result = new LinkedHashSet<String>(Arrays.asList(value.split(",")));
    result.remove("");
    return result;
  }

  private static StorageProperty<String> property() {
    IdeInstance ide = IdeInstance.getInstance();
    return ide.hasStorage() ? ide.storage().getStringProperty(KEY_BLOCKED, "") : null;
  }
}
