/*
 * Loads a String option; an absent key yields the default, and a present value, even an empty one,
 * is taken as it is.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import java.util.Properties;

public class StringOption extends Option<String> {

  protected StringOption(String name, String value, String defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    setValue(props.getProperty(name, getDefaultValue()));
  }

}
