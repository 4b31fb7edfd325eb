package org.zeroturnaround.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe list of listeners. Each listener is held once; getListeners returns a snapshot, so
 * listeners may be added or removed while others are being notified.
 */
public class ListenerList<T> {

  private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

  public void add(T listener) {
    listeners.addIfAbsent(listener);
  }

  public void remove(T listener) {
    listeners.remove(listener);
  }

  public void clear() {
    listeners.clear();
  }

  public List<T> getListeners() {
    return listeners;
  }
}
