/*
 * Warns, in both the console log and an IDE notification, that a module keeps rebel.xml out of its
 * build, so its changes are not reloaded.
 */
package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user that a Hybris module keeps rebel.xml out of its build (see HybrisDetectionUtil).
 */
public class HybrisRebelXmlExclusionNotifier {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HybrisRebelXmlExclusionNotifier.class);

  /**
   * Shared by the console line and the notification; the notification body adds a link below it.
   */
  private static final String MESSAGE = "A Hybris module excludes rebel.xml from its build in project.properties,"
      + " so its changes are not reloaded. Remove rebel.xml from that exclude property and rebuild the module.";

  public static void showNotificationAndConsoleLog() {
    // Logged before the notification is built, so the console line is written even if sending the
    // notification fails.
    consoleLog.warn(MESSAGE);
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.WARNING)
        .setMessage(new HtmlMessageProducer("rebel.xml excluded from a Hybris module",
            MESSAGE + "<br /><br /><a href=\"openJRebelConsole\">Open the console</a>"))
        .send();
  }
}
