package org.zeroturnaround.eclipse.jrebel.config;

import org.eclipse.core.runtime.ListenerList;

/**
 * Example usage:
 * 
 * <pre>
 * IOption<Integer> &lt;type integer property initialization&gt;
 * IOption<String> p2s = new ComputedOption&lt;String,Integer&gt;(p2i) {
 * 
 *   &#064;Override
 *   public String apply(Integer value) {
 *     return value == null ? null : value.toString();
 *   }
 * 
 *   &#064;Override
 *   public Integer unapply(String value) {
 *     return value == null ? null : Integer.valueOf(value);
 *   }
 * };
 * </pre>
 */

public abstract class ComputedOption<A, B> implements IOption<A>, IValueChangedListener<B> {

  /**
   * This option holds no value of its own. It converts to and from the underlying option in both
   * directions.
   */
  private IOption<B> underlying;
  private ListenerList listeners = new ListenerList();

  public ComputedOption(IOption<B> underlying) {
    this.underlying = underlying;
    // Subscribes to the underlying option, so each of its changes is re-announced to this option's
    // listeners.
    underlying.addValueChangedListener(this);
  }

  /**
   * Should be implemented to compute this option's value from the underlying option's value.
   */
  public abstract A apply(B value);

  /**
   * Should be implemented to compute the value to save into the underlying option.
   */
  public abstract B unapply(A value);

  @Override
  public A getDefaultValue() {
    return apply(underlying.getDefaultValue());
  }

  @Override
  public A getValue() {
    return apply(underlying.getValue());
  }

  @Override
  public A getValueOrDefault() {
    A value = getValue();
    // apply may turn a non-null underlying value into null, so this falls back to the converted
    // default.
    return value != null ? value : getDefaultValue();
  }

  @Override
  public void setValue(A value) {
    underlying.setValue(unapply(value));
  }

  @Override
  public boolean isDefault() {
    // Default-ness comes from the underlying option, not from comparing converted values.
    return underlying.isDefault();
  }

  @Override
  public void addValueChangedListener(IValueChangedListener<A> listener) {
    listeners.add(listener);
  }

  @Override
  public void removeValueChangedListener(IValueChangedListener<A> listener) {
    listeners.remove(listener);
  }

  @Override
  public void valueChanged(IOption<B> option) {
    // Listeners receive this computed option, so getValue on the argument yields the converted A.
    for (Object listener : listeners.getListeners()) {
      @SuppressWarnings("unchecked")
      IValueChangedListener<A> valueChangedListener = (IValueChangedListener<A>) listener;
      valueChangedListener.valueChanged(this);
    }
  }

}
