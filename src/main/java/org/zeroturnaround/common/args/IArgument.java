package org.zeroturnaround.common.args;

/**
 * One argument of a command line: it renders itself and recognises the tokens that stand for it.
 */
public interface IArgument {

  String asString(ArgFormatter formatter);

  /**
   * Whether the raw token (as written on a command line, quotes included) is this argument.
   */
  boolean matches(String token);
}
