package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Sees a message before it is sent. Calling chain.send passes it on; returning without that drops
 * it.
 */
public interface MessageInterceptor {

  void send(ReportMessage message, MessageInterceptorChain chain) throws Exception;
}
