package org.zeroturnaround.eclipse.jrebel.config;

/**
 * A typed, observable setting with a default. Implementations decide what isDefault compares.
 */
public interface IOption<T> {

  public T getDefaultValue();

  public T getValue();

  public void setValue(T value);

  public boolean isDefault();

  public void addValueChangedListener(IValueChangedListener<T> listener);

  public void removeValueChangedListener(IValueChangedListener<T> listener);
  
  /**
   * Returns the value, or the default value if the value is null.
   */
  public T getValueOrDefault();

}
