package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.common.Pair;
import org.zeroturnaround.eclipse.jrebel.config.Option;
import org.zeroturnaround.eclipse.jrebel.config.Property;

/**
 * Argument of the program.
 */
public class Arg {

  public static ArgOpaque simple(String fullLine) {
    return new ArgOpaque(fullLine);
  }

  public static ArgTriple<String> triple(String key, String sep, String value) {
    return new ArgTriple<String>(key, sep, value);
  }

  public static ArgTriple<String> tripleWithPath(String key, String sep, File value) {
    // The path is made absolute now, so a relative file resolves against the working directory at
    // creation time.
    return new ArgTriple<String>(key, sep, new ArgValuePath(value.getAbsolutePath()));
  }

  /**
   * Utility method to create java agent argument with path and optional paths as agent options
   *
   * @param key  agent option name, such as '-agentpath' or '-javaagent'
   * @param sep  separator between agent option name and value
   * @param value path to the agent
   * @param values optional paths passed as agent options
   */
  public static ArgTriple<Pair<String, String[]>> agentWithPaths(String key, String sep, File value, File ... values) {
    String[] paths = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      paths[i] = values[i].getAbsolutePath();
    }
    return new ArgTriple<Pair<String, String[]>>(key, sep, new ArgValueAgentWithPaths(value.getAbsolutePath(), paths));
  }

  public static ArgTriple<String[]> tripleWithPaths(String key, String sep, File ... value) {
    String[] paths = new String[value.length];
    for (int i = 0; i < value.length; i++) {
      paths[i] = value[i].getAbsolutePath();
    }
    return new ArgTriple<String[]>(key, sep, new ArgValuePaths(paths));
  }

  public static ArgTriple<String> property(String key, String value) {
    // Produces the form -Dkey=value.
    return new ArgTriple<String>("-D" + key, "=", value);
  }

  public static ArgTriple<String> propertyWithPath(String key, File value) {
    return new ArgTriple<String>("-D" + key, "=", new ArgValuePath(value.getAbsolutePath()));
  }

  public static ArgTriple<String> property(Property property) {
    return property(property.getKey(), property.getValue());
  }

  public static ArgTriple<String> option(Option<?> option) {
    // Uses the option's value, or its default when unset, in string form. Unlike optionWithPath,
    // it is formatted as a plain value rather than a path.
    return new ArgTriple<String>("-D" + option.getName(), "=", new ArgValueString(option.getValueOrDefaultAsString()));
  }

  public static ArgTriple<String> optionWithPath(Option<File> option) {
    return new ArgTriple<String>("-D" + option.getName(), "=", new ArgValuePath(option.getValueOrDefaultAsString()));
  }

}
