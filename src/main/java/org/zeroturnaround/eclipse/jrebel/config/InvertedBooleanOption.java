/*
 * Exposes a Boolean option negated both ways, so setting true here stores false in the underlying
 * option.
 */
package org.zeroturnaround.eclipse.jrebel.config;

public class InvertedBooleanOption extends ComputedOption<Boolean, Boolean> {

  public InvertedBooleanOption(IOption<Boolean> underlying) {
    super(underlying);
  }

  @Override
  public Boolean apply(Boolean value) {
    return !value;
  }

  @Override
  public Boolean unapply(Boolean value) {
    return !value;
  }

}
