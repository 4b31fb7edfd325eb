package org.zeroturnaround.javarebel.reporting;

import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

/**
 * Sends usage reports. The builder makes the message when it is sent; each interceptor may pass it
 * on to the next one (and so to the sender) or drop it.
 */
public interface Metrics {

  default void sendMessage(MessageBuilder builder) {
    sendMessage(builder, Collections.<MessageInterceptor>emptyList());
  }

  void sendMessage(MessageBuilder builder, List<MessageInterceptor> interceptors);
}
