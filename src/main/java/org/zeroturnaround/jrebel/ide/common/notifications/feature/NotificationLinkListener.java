package org.zeroturnaround.jrebel.ide.common.notifications.feature;

/**
 * Called when the user clicks the link of a notification.
 */
public interface NotificationLinkListener {

  void onClick();
}
