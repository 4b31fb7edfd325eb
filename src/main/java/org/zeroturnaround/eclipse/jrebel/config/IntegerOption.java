/*
 * Loads an Integer option from properties; an absent key yields the default, and a non-numeric
 * value throws NumberFormatException.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import java.util.Properties;

public class IntegerOption extends Option<Integer> {

  protected IntegerOption(String name, Integer value, Integer defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null ? getDefaultValue() : Integer.valueOf(value));
  }
}
