package org.zeroturnaround.common.args;

import org.zeroturnaround.common.args.parser.ArgsParser;

class ArgValueString extends ArgValue<String> {

  public ArgValueString(String value) {
    super(value);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return formatter.formatValue(value);
  }

  @Override
  public ArgValue<String> fromString(String valueString) {
    return new ArgValueString(ArgsParser.unquote(valueString));
  }
}
