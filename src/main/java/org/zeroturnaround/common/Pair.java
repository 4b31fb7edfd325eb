package org.zeroturnaround.common;

/**
 * Two values held together, read through the fields a and b.
 */
public class Pair<A, B> {

  public final A a;
  public final B b;

  public Pair(A a, B b) {
    this.a = a;
    this.b = b;
  }

  public static <A, B> Pair<A, B> of(A a, B b) {
    return new Pair<A, B>(a, b);
  }
}
