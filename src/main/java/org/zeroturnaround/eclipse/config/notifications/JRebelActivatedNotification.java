/*
 * Gives the title and text for the popup shown once JRebel is activated.
 */
package org.zeroturnaround.eclipse.config.notifications;

import org.zeroturnaround.eclipse.notifications.PopupNotification;

public class JRebelActivatedNotification extends AbstractConfigureJRebelNotification {

  @Override
  public String getTitle() {
    return "JRebel Activated";
  }

  @Override
  protected String getNotificationText() {
    return "You can now configure your projects and servers.";
  }

  /**
   * Considered equal to all AbstractConfigureJRebelNotifications.
   */
  @Override
  protected boolean isSameAs(PopupNotification obj) {
    // Any popup derived from the shared configure-notification base counts as the same, this one
    // included.
    if (obj instanceof AbstractConfigureJRebelNotification) {
      return true;
    }
    // Only other popup types reach this point, and each of the following checks then returns
    // false.
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != getClass()) {
      return false;
    } else {
      return true;
    }
  }
}
