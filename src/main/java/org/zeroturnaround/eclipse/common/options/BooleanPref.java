/*
 * Boolean preference backed by a JFace preference store, reading the stored and default values
 * under one key.
 */
package org.zeroturnaround.eclipse.common.options;

import org.eclipse.jface.preference.IPreferenceStore;

public class BooleanPref extends PreferenceOption<Boolean> {

  public BooleanPref(IPreferenceStore prefStore, String name) {
    super(prefStore, name);
  }

  public Boolean getDefaultValue() {
    return prefStore.getDefaultBoolean(name);
  }

  public Boolean getValue() {
    return prefStore.getBoolean(name);
  }

  /**
   * A null value is stored as false.
   */
  public void setValue(Boolean value) {
    prefStore.setValue(name, (value != null ? value : false));
  }
}
