package org.zeroturnaround.eclipse.config;

import org.zeroturnaround.eclipse.config.notifications.JRebelActivatedNotification;
import org.zeroturnaround.eclipse.jrebel.events.JRebelActivationChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeAdapter;
import org.zeroturnaround.eclipse.notifications.NotificationManager;

/**
 * Listens to events regarding JRebel activation and shows a notification when JRebel gets activated.
 */
public final class JRebelServiceChangeNotifyingListener extends JRebelServiceChangeAdapter {

  @Override
  public void rebelActivationChanged(JRebelActivationChangedEvent event) {
    // Deactivation events are ignored. Only a change to activated shows the popup.
    if (event.wasActivated) {
      NotificationManager.notifyIfNotOpen(new JRebelActivatedNotification());
    }
  }
}
