package org.zeroturnaround.common.args;

/**
 * Value part of an {@link ArgTriple}: formats itself and parses the written form back.
 */
public abstract class ArgValue<T> {

  protected final T value;

  public ArgValue(T value) {
    this.value = value;
  }

  public abstract String asString(ArgFormatter formatter);

  public abstract ArgValue<T> fromString(String valueString);
}
