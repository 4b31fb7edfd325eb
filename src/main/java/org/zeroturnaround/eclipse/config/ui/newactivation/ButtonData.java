package org.zeroturnaround.eclipse.config.ui.newactivation;

/**
 * Data holder class for keeping and passing button-related data (label and enabled state).
 */
public class ButtonData {

  /**
   * Label.
   */
  private final String label;

  /**
   * Enabled state.
   */
  private final boolean enabled;

  /**
   * Constructor.
   */
  public ButtonData(String label, boolean enabled) {
    // Immutable pair; the dialog applies it to the button at the same index as this entry.
    this.label = label;
    this.enabled = enabled;
  }

  /**
   * @return <code>boolean</code> if the button is enabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return <code>String</code> button label
   */
  public String getLabel() {
    return label;
  }
}
