/*
 * Listens to a JFace preference store and turns change events for one key into value-change
 * notifications, while subclasses supply the typed reads and writes. It registers with the store
 * in the constructor and unregisters in dispose.
 */
package org.zeroturnaround.eclipse.common.options;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.common.ListenerList;
import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.eclipse.jrebel.config.IValueChangedListener;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Bridges IOption concept to IPreferenceStore
 */
public abstract class PreferenceOption<T> implements IOption<T>, IPropertyChangeListener, IDisposable {

  private static final Log log = Log.getInstance(PreferenceOption.class);
  protected final IPreferenceStore prefStore;
  protected final String name;
  private final ListenerList<IValueChangedListener<T>> listeners = new ListenerList<IValueChangedListener<T>>();

  public PreferenceOption(IPreferenceStore prefStore, String name) {
    this.prefStore = prefStore;
    this.name = name;
    prefStore.addPropertyChangeListener(this);
  }

  // The abstract methods from IOption<T> still need to be implemented in the subclass

  public T getValueOrDefault() {
    // Falls back to the store default only when the subclass returns null, as FilePref does for an
    // empty path.
    T value = getValue();
    return value != null ? value : getDefaultValue();
  }

  public boolean isDefault() {
    T value = getValue();
    T defaultValue = getDefaultValue();

    // Null-safe equality: two nulls count as default, and otherwise equals on the current value
    // decides; for example, a stored false with a default of false gives true.
    if ((value == null && defaultValue == null) || (value != null && value.equals(defaultValue))) {
      return true;
    } else {
      return false;
    }
  }

  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    listeners.remove(listener);
  }

  /**
   * Each listener runs inside its own try, so an exception is logged and the remaining listeners
   * are still notified.
   */
  public void notifyListeners() {
    for (IValueChangedListener<T> listener : listeners.getListeners()) {
      try {
        listener.valueChanged(this);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  public void propertyChange(PropertyChangeEvent event) {
    // The store reports changes to every key, so only events for this option's name trigger
    // notification.
    if (name.equals(event.getProperty())) {
      notifyListeners();
    }
  }

  public void dispose() {
    prefStore.removePropertyChangeListener(this);
  }

  public String getName() {
    return name;
  }

}
