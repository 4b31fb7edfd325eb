package org.zeroturnaround.common;

/**
 * A value that may be absent: {@link #just(Object)} holds one, {@link #nothing()} holds none.
 */
public class Maybe<T> {

  private static final Maybe<Object> NOTHING = new Maybe<Object>(null);

  private final T value;

  private Maybe(T value) {
    this.value = value;
  }

  public static <T> Maybe<T> just(T value) {
    return new Maybe<T>(value);
  }

  @SuppressWarnings("unchecked")
  public static <T> Maybe<T> nothing() {
    return (Maybe<T>) NOTHING;
  }
}
