/*
 * Holds the auto-enable preference as three states, each stored as its propertyValue text and
 * shown as its uiName. configOption wraps the configuration's string option in a ComputedOption
 * that converts in both directions, and fromConfig and save read and write through it on the
 * default configuration. The order in which the constants are declared is also the list index used
 * by listIndex and fromListIndex, so reordering them changes which list entry maps to which state.
 */
package org.zeroturnaround.eclipse.nature.enable;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.eclipse.jrebel.config.ComputedOption;
import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public enum AutoEnableState {
  ASK("ask", "Ask"),
  NEVER("never", "Never"),
  ALWAYS("always", "Always");

  private static final Log log = Log.getInstance(AutoEnableState.class);

  private AutoEnableState(String propertyValue, String uiName) {
    this.propertyValue = propertyValue;
    this.uiName = uiName;
  }

  /**
   * Matches propertyValue ignoring case. Null or any unmatched text, such as "yes", falls back to
   * ASK, so reading the config never yields null.
   */
  private static AutoEnableState fromString(String s) {
    log.trace("Feature state: {}", s);
    if (s != null) {
      for (AutoEnableState state : AutoEnableState.values()) {
        if (state.propertyValue.equalsIgnoreCase(s)) {
          return state;
        }
      }
    }

    return ASK;
  }

  public static AutoEnableState fromConfig() {
    return configOption(JRebelConfiguration.getDefault()).getValue();
  }

  public void save() {
    configOption(JRebelConfiguration.getDefault()).setValue(this);
  }

  public int listIndex() {
    return ordinal();
  }

  @Nullable
  public static AutoEnableState fromListIndex(int selectionIndex) {
    AutoEnableState[] states = values();
    // An out-of-range index, such as -1 or 3, returns null instead of throwing.
    if (selectionIndex < 0 || selectionIndex >= states.length) {
      return null;
    }
    return states[selectionIndex];
  }

  public static IOption<AutoEnableState> configOption(JRebelConfiguration configuration) {
    IOption<String> option = configuration.autoEnableSavedForProjects();
    return new ComputedOption<AutoEnableState, String>(option) {
      @Override
      public AutoEnableState apply(String from) {
        AutoEnableState r = fromString(from);
        log.trace("Resolved feature state: {}", r);
        return r;
      }

      @Override
      public String unapply(AutoEnableState orig) {
        log.debug("Save state property: {}", orig.propertyValue);
        return orig.propertyValue;
      }
    };
  }

  public final String propertyValue;

  public final String uiName;
}
