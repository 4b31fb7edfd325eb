package org.zeroturnaround.common;

/**
 * Holds either a left value (by convention the failure, e.g. a reason) or a right value (the result).
 */
public class Either<L, R> {

  private final L left;
  private final R right;

  private Either(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<L, R>(value, null);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<L, R>(null, value);
  }
}
