/*
 * Callback given the option that changed, not its new value.
 */
package org.zeroturnaround.eclipse.jrebel.config;

public interface IValueChangedListener<T> {

  public void valueChanged(IOption<T> option);

}
