/*
 * Checks email strings with EmailFormFieldVerifier. Whether empty text passes is fixed when the
 * validator is built, and null or non-string input is always rejected.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;

public class ZtEmailValidator implements IValidator {

  private final boolean allowEmpty;
  private final EmailFormFieldVerifier verifier;

  public ZtEmailValidator() {
    // By default, empty input is rejected.
    this(false);
  }

  public ZtEmailValidator(boolean allowEmpty) {
    this.allowEmpty = allowEmpty;
    this.verifier = new EmailFormFieldVerifier();
  }

  @Override
  public boolean isValid(Object o) {
    if (o instanceof String) {
      String s = (String)o;
      // Empty text is settled here, so the verifier only sees non-empty strings.
      if (s.length() == 0) {
        return allowEmpty;
      }
      return verifier.isValid(s);
    }
    return false;
  }
}
