package org.zeroturnaround.eclipse.jrebel.config;

import org.eclipse.core.runtime.ListenerList;

/**
 * A custom key=value entry of the configuration file. Listeners hear of every change of the value.
 */
public class Property {

  private final String key;

  private String value;

  private final ListenerList listeners = new ListenerList();

  public Property(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    for (Object listener : listeners.getListeners()) {
      ((IPropertyChangedListener) listener).propertyChanged(this);
    }
  }

  public void addValueChangedListener(IPropertyChangedListener listener) {
    listeners.add(listener);
  }
}
