/*
 * Joins several paths with the platform path separator, passing each through the formatter, and
 * parses such text back by splitting and unquoting each piece.
 */
package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.common.args.parser.ArgsParser;

class ArgValuePaths extends ArgValue<String[]> {
  
  /**
   * Separator used to separate paths.
   *
   */
  private static final String pathSeparator = File.pathSeparator;

  public ArgValuePaths(String[] value) {
    super(value);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    for (String path : value) {
      if (buf.length() > 0) {
        buf.append(pathSeparator);
      }
      buf.append(formatter.formatPath(path));
    }
    return buf.toString();
  }

  @Override
  public ArgValue<String[]> fromString(String valueString) {
    // split takes a regex, but the path separator (';' or ':') has no special regex meaning, so it
    // matches literally.
    String[] paths = valueString.split(pathSeparator);
    for (int i = 0; i < paths.length; i++) {
      paths[i] = ArgsParser.unquote(paths[i]);
    }
    return new ArgValuePaths(paths);
  }

}
