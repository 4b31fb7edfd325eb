package org.zeroturnaround.common.args;

import org.zeroturnaround.common.args.parser.ArgsParser;

class ArgValuePath extends ArgValue<String> {

  public ArgValuePath(String path) {
    super(path);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return formatter.formatPath(value);
  }

  @Override
  public ArgValue<String> fromString(String valueString) {
    return new ArgValuePath(ArgsParser.unquote(valueString));
  }
}
