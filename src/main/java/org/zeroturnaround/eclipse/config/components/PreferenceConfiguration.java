/*
 * Groups plugin-level preferences, each bound to a key in the plugin's preference store. They are
 * also listed in options so that a reset or a dispose acts on all of them together.
 */
package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.common.options.BooleanPref;
import org.zeroturnaround.eclipse.common.options.FilePref;
import org.zeroturnaround.eclipse.common.options.PreferenceOption;

public class PreferenceConfiguration implements IDisposable {

  public final FilePref jrebelJar;
  public final BooleanPref useGriffin;
  public final BooleanPref autoAddNature;
  public final BooleanPref preLaunchCheck;
  public final BooleanPref debugNewDebuggerLogging;
  public final BooleanPref remotingDebugLog;

  /**
   * A preference left out of this array is neither reset nor disposed, since both methods iterate
   * only this array.
   */
  public final PreferenceOption<?>[] options;

  public PreferenceConfiguration() {
    IPreferenceStore prefStore = RebelPlugin.getDefault().getPreferenceStore();

    useGriffin        = new BooleanPref(prefStore, "jrebelBeta6");
    jrebelJar         = new FilePref(prefStore, "jrebelJarPath");
    autoAddNature     = new BooleanPref(prefStore, "jrebelAutoNature");
    preLaunchCheck    = new BooleanPref(prefStore, "jrebelPreLaunchCheck");
    debugNewDebuggerLogging = new BooleanPref(prefStore, "enableDebuggerLogging");
    remotingDebugLog  = new BooleanPref(prefStore, "jrebel.remoting.debugOutput");

    options = new PreferenceOption<?>[] {
        useGriffin,
        jrebelJar,
        autoAddNature,
        preLaunchCheck,
        debugNewDebuggerLogging,
        remotingDebugLog,
    };
  }

  /**
   * Resets each stored value by the option's name directly in the store, not through the option
   * objects.
   */
  public void resetToDefaults() {
    IPreferenceStore prefStore = RebelPlugin.getDefault().getPreferenceStore();
    for (PreferenceOption<?> opt : options) {
      prefStore.setToDefault(opt.getName());
    }
  }

  @Override
  public void dispose() {
    // Each preference object is disposed in the same order as the array.
    for (PreferenceOption<?> option: options) {
      option.dispose();
    }
  }

}
