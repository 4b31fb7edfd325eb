/*
 * Callback given a changed Property; the configuration uses it to schedule saves.
 */
package org.zeroturnaround.eclipse.jrebel.config;

public interface IPropertyChangedListener {

  public void propertyChanged(Property property);

}
