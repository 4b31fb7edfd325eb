/*
 * Caches the global sync-on-build preference in a static field that a store listener keeps
 * current. Writes go to the store, and the listener refreshes the cache when the value changes.
 */
package org.zeroturnaround.eclipse.preferences;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.zeroturnaround.eclipse.RebelPlugin;

public class PreferenceReader {

	private static boolean isSyncOnBuildGlobal;

	static {
		// This runs once when the class initializes, so RebelPlugin's default instance must
		// already exist.
		isSyncOnBuildGlobal = RebelPlugin.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.SYNC_ON_BUILD_GLOBAL);
		RebelPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if (PreferenceConstants.SYNC_ON_BUILD_GLOBAL.equals(event.getProperty())) {
					isSyncOnBuildGlobal = RebelPlugin.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.SYNC_ON_BUILD_GLOBAL);
				}
			}
		});
	}

	public static boolean isSyncOnBuildGlobal() {
		return isSyncOnBuildGlobal;
	}

	public static void setSyncOnBuildGlobal(boolean value) {
		RebelPlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.SYNC_ON_BUILD_GLOBAL, value);
	}
}
