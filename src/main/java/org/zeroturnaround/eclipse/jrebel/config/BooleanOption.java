/*
 * Loads a Boolean option from properties: an absent key yields the default, and any value except
 * exactly "true" (even "TRUE") yields false.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import java.util.Properties;

public class BooleanOption extends Option<Boolean> {

  protected BooleanOption(String name, Boolean value, Boolean defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null ? getDefaultValue() : "true".equals(value));
  }

}
