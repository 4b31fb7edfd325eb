/*
 * Tells the user, through UserNotifications, that an application was launched without the agent
 * although it could run with it.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Shown when an application that could run with the agent is launched without it.
 */
public class JRebelMissingInLaunchNotification {

  public static void show() {
    // Repeat.ALWAYS with no type means this notice is never blocked or skipped as a repeat, and
    // immediate() drops the default 5 s delay.
    UserNotifications.getInstance().startNotification(Repeat.ALWAYS, Area.IDE, Level.INFO).immediate()
        .setMessage(new HtmlMessageProducer("Launched without the agent",
            "This application can run with the agent, but the agent is not enabled for its launch configuration. "
                + "Enable it in the agent tab of the launch configuration or in the "
                + "<a href=\"openProjectListPage\">configuration center</a>."))
        .send();
  }
}
