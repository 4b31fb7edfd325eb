package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Produces the content of a notification.
 */
public interface MessageProducer {

  /**
   * The message as markup, or with the markup stripped when plainText is true. Never null.
   */
  Object getMessage(boolean plainText);
}
