package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

/**
 * Matches every token that the whole pattern matches. Only finds and removes; added as is it
 * gives the pattern text.
 */
public class ArgRegex implements IArgument {

  private final Pattern pattern;

  public ArgRegex(String regex) {
    this.pattern = Pattern.compile(regex);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return pattern.pattern();
  }

  @Override
  public boolean matches(String token) {
    return pattern.matcher(token).matches();
  }
}
