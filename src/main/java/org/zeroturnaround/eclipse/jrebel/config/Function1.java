/*
 * A one-argument function from A to a result of type R.
 */
package org.zeroturnaround.eclipse.jrebel.config;

public interface Function1<A, R> {
  public R apply(A x);
}
