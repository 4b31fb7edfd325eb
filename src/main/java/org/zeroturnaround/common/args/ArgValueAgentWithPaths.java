/*
 * Holds a Java agent path with a list of option paths, and converts them to and from the text
 * "agent=path1<sep>path2", where sep is the platform path separator. asString passes each path
 * through the formatter, and fromString reverses the format by splitting and unquoting.
 */
package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.common.Pair;
import org.zeroturnaround.common.args.parser.ArgsParser;

class ArgValueAgentWithPaths extends ArgValue<Pair<String, String[]>> {
  private static final String OPTIONS_SEPARATOR = "=";
  
  /**
   * Separator used to separate paths.
   */
  private static final String pathSeparator = File.pathSeparator;

  public ArgValueAgentWithPaths(String agentPath, String[] paths) {
    super(Pair.of(agentPath, paths));
  }

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    buf.append(formatter.formatPath(value.a));
    // With no option paths, no '=' is written, so the result is just the formatted agent path.
    if (value.b.length > 0) {
      buf.append(OPTIONS_SEPARATOR);
      boolean first = true;
      for (String path : value.b) {
        if (!first) {
          buf.append(pathSeparator);
        } else {
          first = false;
        }
        buf.append(formatter.formatPath(path));
      }
    }
    return buf.toString();
  }

  @Override
  public ArgValue<Pair<String, String[]>> fromString(String valueString) {
    // The limit of 2 splits only at the first '='. For example, with ';' as the separator,
    // "a.jar=x;y" gives agent "a.jar" and paths ["x", "y"].
    String[] agentStr = valueString.split(OPTIONS_SEPARATOR, 2);
    String agentPath = ArgsParser.unquote(agentStr[0]);
    if (agentStr.length == 2) {
      String[] paths = agentStr[1].split(pathSeparator);
      for (int i = 0; i < paths.length; i++) {
        paths[i] = ArgsParser.unquote(paths[i]);
      }
      return new ArgValueAgentWithPaths(agentPath, paths);
    } else {
      return new ArgValueAgentWithPaths(agentPath, new String[0]);
    }
  }

}
