/*
 * Accepts strings of digits, plus signs, parentheses, hyphens and spaces whose first character is
 * not a hyphen or space. Null, non-strings and empty text are rejected.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberValidator implements IValidator {

  private static final Pattern phone = Pattern.compile("[\\+0-9\\(\\)]+[\\+0-9\\- \\(\\)]+");
  private static final Matcher matcher = phone.matcher("");

  @Override
  public boolean isValid(Object o) {
    if (o instanceof String) {
      String s = (String) o;
      if (s.length() == 0) return false;
      // The shared matcher is reset for each input. The pattern needs at least two characters, so
      // "5" fails and "+5" passes.
      return matcher.reset(s).matches();
    }
    return false;
  }
}
