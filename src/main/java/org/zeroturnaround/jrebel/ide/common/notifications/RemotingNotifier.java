/*
 * Sends immediate notifications about remote servers. The two static warnings share show(), which
 * posts them at WARNING level in the REMOTING area, and the enabled notice is an INFO message sent
 * from an instance.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Warnings when a project cannot be synchronized to a remote server.
 */
public class RemotingNotifier {

  public static void showNoRemoteServersActivatedNotification() {
    show("No remote servers activated",
        "None of the remote servers is activated for this project.<br /><br /><a href=\"openRemotingServersList\">Activate a remote server</a>");
  }

  public static void showNoRemoteServersConfiguredNotification() {
    show("No remote server configured",
        "The deployment URL of the application is missing.<br /><br /><a href=\"openRemotingServers\">Add a remote server</a>");
  }

  public void showRemoteServerSupportEnabledNotification(String projectName) {
    // The project name is HTML-escaped because the body is rendered as HTML, so a name such as a<b
    // shows as typed instead of opening a tag.
    UserNotifications.getInstance().startNotification(Repeat.ALWAYS, Area.REMOTING, Level.INFO).immediate().setMessage(new HtmlMessageProducer(
        "Remote server support enabled", "Remote server support is enabled for " + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(projectName) + ". Redeploy the project to apply configuration.")).send();
  }

  /**
   * No type is set, so these warnings can't be blocked, and each call sends one.
   */
  private static void show(String title, String body) {
    UserNotifications.getInstance().startNotification(Repeat.ALWAYS, Area.REMOTING, Level.WARNING)
        .immediate().setMessage(new HtmlMessageProducer(title, body)).send();
  }
}
