package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.javarebel.Licensing;

/**
 * Text shown for a License Server status code: the server's own message when it sent one, the
 * activation text for the client-state codes, else the bare code.
 */
final class ServerMessages {

  /**
   * In the order of their fault codes 12 to 16, as LeaseClient maps them.
   */
  private static final List<String> CLIENT_STATES = Arrays.asList("REBEL_CLIENT_PENDING", "REBEL_CLIENT_CONFIRMED",
      "REBEL_CLIENT_TIMED_OUT", "CONFIRMATION_EMAIL_FAILED", "REBEL_CLIENT_ACTIVATED");

  static String messageFor(String statusCode) {
    return messageFor(statusCode, null);
  }

  static String messageFor(String statusCode, String serverMessage) {
    if (StringUtils.isNotBlank(serverMessage)) {
      return serverMessage;
    }
    int index = CLIENT_STATES.indexOf(statusCode);
    if (index >= 0) {
      return new Licensing.ActivationException(12 + index, null).getFaultString();
    }
    return "License Server replied with status " + statusCode + ".";
  }
}
