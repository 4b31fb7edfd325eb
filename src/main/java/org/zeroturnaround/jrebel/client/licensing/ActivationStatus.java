package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

/**
 * State of an activation that waits for the user to confirm an email, by the fault codes of
 * Licensing.ActivationException.
 */
public class ActivationStatus {

  private final int code;
  private final String message;

  public ActivationStatus(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  /** The email has not been confirmed yet. */
  public boolean isPending() {
    return code == Licensing.ActivationException.REBEL_CLIENT_PENDING;
  }

  /** The email is confirmed and the licence can be fetched. */
  public boolean isConfirmed() {
    return code == Licensing.ActivationException.REBEL_CLIENT_CONFIRMED;
  }

  /** The activation went through on the server side. */
  public boolean isActivated() {
    return code == Licensing.ActivationException.REBEL_CLIENT_ACTIVATED;
  }

  @Override
  public String toString() {
    return "ActivationStatus[" + code + ", " + message + "]";
  }
}
