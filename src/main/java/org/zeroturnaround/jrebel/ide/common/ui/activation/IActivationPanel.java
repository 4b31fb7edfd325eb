package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * A panel of the activation dialog, as the licensing side talks to it: the status message row and
 * the form it locks while an activation runs.
 */
public interface IActivationPanel {

  void showMessage(ActivationPanelMessage message);

  void clearMessage();

  /**
   * fieldName is a trial form field as the trial service names it (first_name, email, ...).
   */
  void setFieldToInvalid(String fieldName);

  void disableFormFields();

  void enableFormFields();
}
