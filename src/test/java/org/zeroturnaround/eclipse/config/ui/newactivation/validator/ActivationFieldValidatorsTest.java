/*
 * Runs the email, phone and required-text validators over accepted and refused inputs; each
 * validator is built fresh, and none shares state with another.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The activation and trial forms keep their Activate button disabled while a field fails these validators.
 */
class ActivationFieldValidatorsTest {

  @Test
  void emptyOrMalformedFieldsAreRejected() {
    ZtEmailValidator email = new ZtEmailValidator();
    assertTrue(email.isValid("ada@example.org"));
    for (String bad : new String[] {"", "a@b", "no-at.example.org", " x@y.org"}) {
      assertFalse(email.isValid(bad), bad);
    }
    // With true, an empty address passes, while a non-empty malformed one such as "a@b" is still
    // refused.
    assertTrue(new ZtEmailValidator(true).isValid(""));
    assertFalse(new ZtEmailValidator(true).isValid("a@b"));

    PhoneNumberValidator phone = new PhoneNumberValidator();
    assertTrue(phone.isValid("+372 555-0100"));
    // A bracketed two-digit string passes, yet a lone digit, a leading minus and letters all fail.
    assertTrue(phone.isValid("(12)"));
    for (String bad : new String[] {"", "1", "-1", "555 CALL"}) {
      assertFalse(phone.isValid(bad), bad);
    }

    StringLengthValidator required = new StringLengthValidator();
    assertTrue(required.isValid("Example Ltd"));
    assertFalse(required.isValid(""));
    assertFalse(required.isValid(null));
  }
}
