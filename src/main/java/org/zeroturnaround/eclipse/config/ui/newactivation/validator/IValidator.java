/*
 * Common check for form values: it takes any object and returns true when the value is acceptable.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

public interface IValidator {
  public boolean isValid(Object o);
}
