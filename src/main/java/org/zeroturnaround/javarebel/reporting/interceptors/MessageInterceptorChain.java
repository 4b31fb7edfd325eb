package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * The rest of the interceptors, ending with the sender itself.
 */
public interface MessageInterceptorChain {

  void send(ReportMessage message) throws Exception;
}
