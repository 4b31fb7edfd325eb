/*
 * Base for a named setting with a current value, a fixed default and change listeners, stored in
 * Properties under its name. The factory methods start the value equal to the default, so a new
 * option counts as default. Subclasses parse their type in loadFrom, and saveIn leaves default or
 * null values out, so those values read back as the default on the next load.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.ListenerList;
import org.zeroturnaround.eclipse.RebelLog;

public abstract class Option<T> implements IOption<T> {

  private T value;

  protected final String name;

  private final T defaultValue;

  private ListenerList listeners = new ListenerList();

  protected Option(String name, T value, T defaultValue) {
    this.name = name;
    this.value = value;
    this.defaultValue = defaultValue;
  }

  public static Option<Boolean> boolWithDefault(String name, Boolean defaultValue) {
    return new BooleanOption(name, defaultValue, defaultValue);
  }

  public static Option<Integer> intWithDefault(String name, Integer defaultValue) {
    return new IntegerOption(name, defaultValue, defaultValue);
  }

  public static Option<String> stringWithDefault(String name, String defaultValue) {
    return new StringOption(name, defaultValue, defaultValue);
  }

  public static Option<File> file(String name) {
    return new FileOption(name, null, null);
  }

  public static Option<File> fileWithDefault(String name, File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue);
  }

  public static Option<File> fileWithDefaultForceSave(String name, File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue) {
      @Override
      public void saveIn(Properties props) {
        // This variant always writes the key, putting the default's text in place of a default or
        // null value, so its default must not be null.
        if (isDefault() || getValue() == null) {
          props.put(this.name, getDefaultValue().toString());
        }
        else {
          props.put(this.name, getValue().toString());
        }
      }
    };
  }
  
  public static<T> ReadOnlyOption<T> readOnly(T value) {
    return new ReadOnlyOption<T>(value);
  }

  @Override
  public boolean isDefault() {
    // Two nulls count as default; a null value with a non-null default does not, though saveIn
    // still omits it.
    if (value == null && defaultValue == null || value != null && value.equals(defaultValue)) {
      return true;
    }
    return false;
  }

  @Override
  public T getValue() {
    return value;
  }

  @Override
  public T getValueOrDefault() {
    return value != null ? value : defaultValue;
  }

  @Override
  public void setValue(T value) {
    T oldValue = this.value;
    this.value = value;
    // Listeners fire only on a real change by equals, so setting an equal value again triggers no
    // save from the configuration.
    if (oldValue == null && value != null || oldValue != null && !oldValue.equals(value)) {
      notifyListeners();
    }
  }

  public String getName() {
    return name;
  }

  /**
   * The value, or the default when unset, in the string form saveIn writes; null if both are null.
   */
  public String getValueOrDefaultAsString() {
    T value = getValueOrDefault();
    return value == null ? null : value.toString();
  }

  @Override
  public T getDefaultValue() {
    return defaultValue;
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
        // A throwing listener is logged and skipped, so later listeners are still told.
        valueChangedListener.valueChanged(this);
      } catch (Exception e) {
        RebelLog.log(e);
      }
    }
  }

  public void saveIn(Properties props) {
    // remove matters only when props already holds the key; in a fresh Properties it just leaves
    // the key out.
    if (isDefault() || value == null) {
      props.remove(name);
    }
    else {
      props.put(name, value.toString());
    }
  }

  public abstract void loadFrom(Properties props);
}
