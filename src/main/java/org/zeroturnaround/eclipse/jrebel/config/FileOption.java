/*
 * Loads a File option from properties, taking the stored string as a path; an absent key yields
 * the default, which may be null.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import java.io.File;
import java.util.Properties;

public class FileOption extends Option<File> {

  protected FileOption(String name, File value, File defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null ? getDefaultValue() : new File(value));
  }

}
