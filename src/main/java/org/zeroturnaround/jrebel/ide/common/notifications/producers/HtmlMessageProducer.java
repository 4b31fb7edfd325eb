package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;

/**
 * A title and an HTML body; links in the body carry commands as their href.
 */
public class HtmlMessageProducer implements MessageProducer {

  private final String title;
  private final String body;

  public HtmlMessageProducer(String title, String body) {
    this.title = title;
    this.body = body != null ? body : "";
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  @Override
  public Object getMessage(boolean plainText) {
    return plainText ? body.replaceAll("<[^>]*>", "") : body;
  }

  @Override
  public String toString() {
    return "HtmlMessageProducer[" + title + ": " + body + "]";
  }
}
