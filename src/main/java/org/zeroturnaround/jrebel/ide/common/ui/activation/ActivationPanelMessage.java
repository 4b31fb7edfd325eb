package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * A line for a panel's message row; its type picks the icon and colour, and IN_PROGRESS locks the
 * form.
 */
public class ActivationPanelMessage {

  public enum Type {
    ERROR, IN_PROGRESS, SUCCESS
  }

  private final String text;
  private final Type type;

  public ActivationPanelMessage(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  /**
   * A pending activation is in progress; an error or a status without a valid licence is an error.
   */
  public ActivationPanelMessage(LicensingStatus status) {
    this(status.hasError() ? status.error : status.isActivationPending() ? Messages.ACTIVATION_PENDING
        : status.isValid() ? Messages.getLicenseActivatedMessage(status) : Messages.NO_LICENSE,
        status.isActivationPending() ? Type.IN_PROGRESS : status.hasError() || !status.isValid() ? Type.ERROR : Type.SUCCESS);
  }

  public String getText() {
    return text;
  }

  public Type getType() {
    return type;
  }
}
