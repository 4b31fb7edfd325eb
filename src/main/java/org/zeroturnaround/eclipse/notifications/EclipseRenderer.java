/*
 * Turns a shared notification into an Eclipse popup, but only for HTML-producer messages. For
 * those it strips the outer paragraph, turns line breaks into newlines and drops bold tags. It
 * then maps the shared level and area to a popup level and icon, derives the dimmed time, and
 * hands the popup to NotificationManager.notifyIfNotOpen. Messages from any other producer are
 * only logged as errors.
 */
package org.zeroturnaround.eclipse.notifications;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.ImageDescriptor;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class EclipseRenderer implements UserNotificationRenderer {

  private static final Log log = Log.getInstance(EclipseRenderer.class);


  @Override
  public void renderNotification(UserNotifications source, Notification notification) {
    log.trace("renderNotification, source: '{}', notification: {}", source, notification);

    PopupNotification not = null;

    // default values
    String title = "JRebel";
    String message = "";

    Object messageOrig = notification.getMessage(false);

    log.trace(" ********* " + messageOrig.getClass().getName());
    MessageProducer generalProducer = notification.getMessageProducer();
    if (generalProducer instanceof HtmlMessageProducer) {
      log.trace(" ********* is HtmlMessageProducer");
      HtmlMessageProducer producer = (HtmlMessageProducer) generalProducer;

      title = producer.getTitle();
      message = producer.getBody();

      // converting HTML to text
      message = trimHtmlParagraph(message);
      message = message.replace("<br>", "\n");
      message = message.replace("<br/>", "\n");
      message = message.replace("<br />", "\n");
      for (String removableTag : Arrays.asList("<b>", "</b>")) {
        message = message.replace(removableTag, "");
      }

      log.info("Notification title '{}', body: '{}', level: {}", title, message, notification.getLevel());

      // Total display time minus the fade-off start value, e.g. 15000 − 5000 = 10000 ms of dimmed
      // time.
      long dimmedTime = notification.getTimeToShowInMilliseconds() - notification.getTimeToStartFadeoff();
      not = new DynamicNotification(
        title,
        message,
        translateLevel(notification.getLevel()),
        translateAreaIcon(notification.getArea()),
        notification.getTimeToShowInMilliseconds(),
        dimmedTime);

      NotificationManager.notifyIfNotOpen(not);

    } else {
      log.error("Unsupported notification type: {}, renderer: {}", notification.getClass(), notification.getMessageProducer());
    }

  }

  /**
   * ERROR and WARNING map across; every other shared level becomes INFO.
   */
  private DynamicNotification.Level translateLevel(Level level) {
    if (level.equals(Level.ERROR)) {
      return DynamicNotification.Level.ERROR;
    } else if (level.equals(Level.WARNING)) {
      return DynamicNotification.Level.WARN;
    } else {
      return DynamicNotification.Level.INFO;
    }
  }

  /**
   * Remoting notifications get the cloud icon; every other area gets the standard icon.
   */
  private ImageDescriptor translateAreaIcon(Area area) {
    if (area.equals(Area.REMOTING)) {
      return RebelImage.JREBEL_CLOUD.getDescriptor();
    } else {
      return RebelImage.JREBEL.getDescriptor();
    }
  }

  /**
   * Captures the content of the first <p ...> element, ignoring case and allowing attributes and
   * spaces inside the tags. (.*) is greedy, so the capture runs to the last </p> on the same line.
   */
  private static final Pattern PATTERN_HTML_P = Pattern.compile(
    "\\<\\s*p(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*p\\s*\\>", Pattern.CASE_INSENSITIVE
  );

  private String trimHtmlParagraph(String text) {
    return extractHtmlTagContent(text, text, PATTERN_HTML_P);
  }

  /**
   * Returns group 1 of the first match, or defaultValue when nothing matches. For example "<p
   * class=\"x\">Hi</p>" gives "Hi", while plain "Hi" comes back unchanged.
   */
  private static String extractHtmlTagContent(String text, String defaultValue, Pattern pattern) {
    String result = defaultValue;
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      result = matcher.group(1);
    }
    return result;
  }

}
