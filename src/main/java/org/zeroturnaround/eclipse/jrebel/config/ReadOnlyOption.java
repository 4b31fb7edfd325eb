/*
 * An option whose value changes only through forceSetValue; it counts as its own default, so
 * isDefault is always true and getDefaultValue returns the current value.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import org.eclipse.core.runtime.ListenerList;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * Supports value-change listeners, but does not allow the user to modify the value.
 */
public class ReadOnlyOption<T> implements IOption<T> {
  
  private T value;
  
  private ListenerList listeners = new ListenerList();
  
  public ReadOnlyOption(T value) {
    this.value = value;
  }

  @Override
  public T getValue() {
    return value;
  }
  
  @Override
  public T getValueOrDefault() {
    return value;
  }
  
  @Override
  public void setValue(T value) {
    // Writes through the IOption interface are refused; code holding the concrete type uses
    // forceSetValue.
    throw new UnsupportedOperationException();
  }
  
  public void forceSetValue(T value) {
    this.value = value;
    // Unlike Option.setValue, this notifies listeners even when the new value equals the old one.
    notifyListeners();
  }
  
  @Override
  public boolean isDefault() {
    return true;
  }
  
  @Override
  public T getDefaultValue() {
    return value;
  }
  
  @Override
  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  @Override
  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    listeners.remove(listener);
  }

  public void notifyListeners() {
    for (Object listener : listeners.getListeners()) {
      @SuppressWarnings("unchecked")
      IValueChangedListener<T> valueChangedListener = (IValueChangedListener<T>) listener;
      try {
        // Each listener's exception is logged, so the remaining listeners still run.
        valueChangedListener.valueChanged(this);
      } catch (Exception e) {
        RebelLog.log(e);
      }
    }
  }
  
}
