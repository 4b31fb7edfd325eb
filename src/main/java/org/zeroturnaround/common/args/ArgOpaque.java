package org.zeroturnaround.common.args;

/**
 * An argument kept as written, e.g. "-noverify" or "${some_variable}". Matches only the same text.
 */
public class ArgOpaque implements IArgument {

  private final String fullLine;

  public ArgOpaque(String fullLine) {
    this.fullLine = fullLine;
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return fullLine;
  }

  @Override
  public boolean matches(String token) {
    return fullLine.equals(token);
  }

  @Override
  public String toString() {
    return fullLine;
  }
}
