package org.zeroturnaround.jrebel.ide.common.ui;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Checks an email address typed into a form.
 */
public class EmailFormFieldVerifier {

  public boolean isValid(String email) {
    return email != null && EmailValidator.getInstance().isValid(email);
  }
}
