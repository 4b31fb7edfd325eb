/*
 * Caches one value from a Callable and recomputes it in get once the caching period has passed, or
 * after reset or invaldate. A single reentrant lock guards the value and both timestamps, so only
 * one thread runs the callable at a time while the others wait for its result.
 */
package org.zeroturnaround.jrebel.client.util;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Allows to keep value for defined period of time. Unless null is allowed, a null value returned by the Callable
 * causes an exception.
 * @param <T> value type
 */
public final class CachedValueKeeper<T> {
  private volatile T value;
  /**
   * -1 is always earlier than the current time, so a new or invalidated keeper reads as expired.
   */
  private volatile long nextCheckTime = -1;
  private volatile long lastCheckTime = -1;
  private final Callable<? extends T> callable;
  private final long cachingPeriod;
  private final ReentrantLock locker = new ReentrantLock();
  private final boolean nullAllowed;

  public CachedValueKeeper(long validPeriodInMilliseconds, boolean nullAllowed, Callable<? extends T> nonNullableCallable) {
    this.callable = nonNullableCallable;
    this.cachingPeriod = validPeriodInMilliseconds;
    this.nullAllowed = nullAllowed;
  }

  public void reset() {
    locker.lock();
    try {
      value = null;
      nextCheckTime = -1;
    } finally {
      locker.unlock();
    }
  }

  public boolean isNullAllowed() {
    return nullAllowed;
  }

  public long getCachingPeriod() {
    return cachingPeriod;
  }

  public Callable<? extends T> getCallable() {
    return callable;
  }

  public boolean isValid() {
    locker.lock();
    try {
      return (nullAllowed || value != null) && System.currentTimeMillis() < nextCheckTime;
    } finally {
      locker.unlock();
    }
  }

  /**
   * Unlike reset, this keeps the old value; the value is only replaced on the next get.
   */
  public void invaldate() {
    locker.lock();
    try {
      nextCheckTime = -1;
    } finally {
      locker.unlock();
    }
  }

  /**
   * True while any thread holds the lock, which includes the short getters as well as a running
   * callable.
   */
  public boolean inProgress() {
    return locker.isLocked();
  }

  public long getLastCheckTime() {
    locker.lock();
    try {
      return lastCheckTime;
    } finally {
      locker.unlock();
    }
  }

  public long getNextsCheckTime() {
    locker.lock();
    try {
      return nextCheckTime;
    } finally {
      locker.unlock();
    }
  }

  /**
   * If the callable throws, the exception propagates and the old value and times stay as they
   * were. With a 5000 ms period, a value loaded at t=1000 is served until t=5999 and reloaded at
   * t=6000. A disallowed null is still stored before the exception is thrown, so the next get
   * calls the callable again.
   */
  public T get() throws Exception {

    locker.lock();
    try {
      if (!isValid()) {
        value = callable.call();
        lastCheckTime = System.currentTimeMillis();
        nextCheckTime = lastCheckTime + cachingPeriod;
      }
      if (value == null && !nullAllowed) {
        throw new NullPointerException("Callable code has returned null instead of Boolean");
      }
      return value;
    } finally {
      locker.unlock();
    }
  }
}
