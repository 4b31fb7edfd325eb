/*
 * Accepts any non-empty String and rejects null, other types and "".
 */
package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

public class StringLengthValidator implements IValidator {

  @Override
  public boolean isValid(Object o) {
    if (o instanceof String && ((String)o).length() != 0) {
      return true;
    }
    return false;
  }
}
