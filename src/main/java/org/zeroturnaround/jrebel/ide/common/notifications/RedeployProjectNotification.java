/*
 * Sends one immediate info notification after a project was enabled, taking the area, title and
 * body from whether remote server support or the local agent was enabled.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user to redeploy after the agent or remote server support was enabled on a project.
 */
public class RedeployProjectNotification {

  public static void show(boolean remoting) {
    Notification notification = UserNotifications.getInstance()
        .startNotification(Repeat.ALWAYS, remoting ? Area.REMOTING : Area.IDE, Level.INFO).immediate();
    // Only the remote variant gets a type, so only it can be blocked; its link's href is that
    // type's command, which the block handling looks up.
    if (remoting) {
      NotificationType type = NotificationType.REMOTING_ENABLED_ON_PROJECT;
      notification.setType(type).setMessage(new HtmlMessageProducer("Remote server support enabled",
          "Redeploy the application to the remote server so that it includes the generated rebel-remote.xml.<br /><br />"
              + "<a href=\"" + type.command + "\">Don't show this again</a>"));
    } else {
      // Without a type, this variant is never checked against blocked types and shows on every
      // call.
      notification.setMessage(new HtmlMessageProducer("Project enabled",
          "Redeploy or restart the application with the agent so that it picks up the generated rebel.xml."));
    }
    notification.send();
  }
}
