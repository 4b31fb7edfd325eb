/*
 * Keeps a list of option-listener pairings so that all registered value-change listeners can be
 * removed from their options with one unbindAll call.
 */
package org.zeroturnaround.eclipse.common.options;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.eclipse.jrebel.config.IValueChangedListener;

public class BindingContext {

  /**
   * Remembers which listener was attached to which option, so unbind removes exactly that listener
   * from that option.
   */
  public static class OptionValueListenerBinding<T> {

    private final IOption<T> option;
    private final IValueChangedListener<T> listener;

    public OptionValueListenerBinding(IOption<T> option, IValueChangedListener<T> listener) {
      this.option = option;
      this.listener = listener;
    }

    public void unbind() {
      option.removeValueChangedListener(listener);
    }
  }

  /**
   * The wildcard type lets bindings for options of different value types share one list.
   */
  private final List<OptionValueListenerBinding<?>> bindings = new ArrayList<OptionValueListenerBinding<?>>();

  public void add(OptionValueListenerBinding<?> binding) {
    bindings.add(binding);
  }

  public void unbindAll() {
    for (OptionValueListenerBinding<?> binding : bindings) {
      binding.unbind();
    }
  }
}
