/*
 * Sets default values for the plugin's preference keys, then brings the stored preferences up to
 * date through numbered migrations. The stored PREFERENCE_STORE_VERSION records the last migration
 * applied. Each migration runs only when that number is below its own, and it raises the number
 * afterwards. A fresh store defaults to 0, so both migrations run in order. A store already at 1
 * runs only the legacy task.
 */
package org.zeroturnaround.eclipse.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	private static final Log log = Log.getInstance(PreferenceInitializer.class);

	/**
	 * Versions must increase in the order doMigrations applies them, because migrate compares with
	 * >= against the single stored number.
	 */
	private static final int PREFS_VERSION_INITIAL = 0;
	private static final int PREFS_VERSION_POST_REMOTING_PLUGIN_MIGRATE = 1;
	private static final int PREFS_VERSION_LEGACY_DELETION = 2;

	public void initializeDefaultPreferences() {
		IPreferenceStore store = RebelPlugin.getDefault().getPreferenceStore();
		//Default values
		store.setDefault(PreferenceConstants.GRIFFIN_AGENT_SELECTION, true);
		store.setDefault(PreferenceConstants.JREBEL_PRE_LAUNCH_CHECK, true);
		store.setDefault(PreferenceConstants.JREBEL_AUTO_ADD_NATURE, true);
		store.setDefault(PreferenceConstants.JREBEL_ACTIVATE_USE_PROXY, true);
		store.setDefault(PreferenceConstants.JREBEL_RUN_VIA_IDE_RADIO, 0);
		store.setDefault(PreferenceConstants.ENABLE_DEBUGGER_LOGGING, false);
		store.setDefault(PreferenceConstants.ENABLE_CONSOLE_DEBUG, false);
		store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_OUTPUT, false);
		store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_ERROR, false);
		store.setDefault(PreferenceConstants.SHOW_SYNC_SUCCEEDED_NOTIFICATON, true);
		store.setDefault(PreferenceConstants.SYNC_ON_BUILD_GLOBAL, true);
		// This default of 0 is what getInt returns when no version has been saved yet, so a fresh
		// store counts as never migrated.
		store.setDefault(PreferenceConstants.PREFERENCE_STORE_VERSION, PREFS_VERSION_INITIAL);

		// Migrations run after the defaults are set, so their version checks and the values they
		// write sit on top of those defaults.
		doMigrations();
	}

	private void doMigrations() {
		migrate(this::pluginMergeTask, PREFS_VERSION_POST_REMOTING_PLUGIN_MIGRATE);
		migrate(this::legacyBurialTask, PREFS_VERSION_LEGACY_DELETION);
	}

	private void migrate(MigrateTask migrateTask, int version) {
		IPreferenceStore store = RebelPlugin.getDefault().getPreferenceStore();
		if (store.getInt(PreferenceConstants.PREFERENCE_STORE_VERSION) >= version) {
			log.debug("Preferences have already been migrated (tried version={})", version);
			return;
		}

		log.debug("Starting running migration {} as the prefs version is {}", version, store.getInt(PreferenceConstants.PREFERENCE_STORE_VERSION));
		try {
			migrateTask.runTask(store);
		} finally {
			// The version is written in finally, so a task that throws is still marked done and is
			// not retried on the next start.
			store.setValue(PreferenceConstants.PREFERENCE_STORE_VERSION, version);
		}
	}

	private void pluginMergeTask(IPreferenceStore store) {
		// Reads the instance-scope preferences saved under the remoting plugin's node, which is
		// where these keys were stored before.
		ScopedPreferenceStore instanceStore = new ScopedPreferenceStore(new InstanceScope(), "org.zeroturnaround.eclipse.remoting");

		String[] prefsToMigrate = new String[] {
				PreferenceConstants.ENABLE_CONSOLE_DEBUG,
				PreferenceConstants.CONSOLE_SHOW_ON_OUTPUT,
				PreferenceConstants.CONSOLE_SHOW_ON_ERROR,
				PreferenceConstants.SHOW_SYNC_SUCCEEDED_NOTIFICATON,
				PreferenceConstants.SYNC_ON_BUILD_GLOBAL,
		};

		for(String prefName : prefsToMigrate) {
			// Only keys explicitly present in the old store are copied, so keys never set there
			// keep the new defaults.
			if(instanceStore.contains(prefName)) {
				boolean value = instanceStore.getBoolean(prefName);
				log.debug("Migrating key {} with value {} to new preferenceStore", prefName, value);
				store.setValue(prefName, value);
			}
		}

		// This loop only logs the resulting values and changes nothing.
		for(String prefName : prefsToMigrate) {
			log.debug("New store values: {} : {}",
					prefName, store.getBoolean(prefName)
			);
		}
	}

	private void legacyBurialTask(IPreferenceStore store) {
		// A true value under the legacy key is carried over as GRIFFIN_AGENT_SELECTION; false or
		// absent leaves the setting untouched.
		if (store.getBoolean("jrebelEmbedded")) {
			store.setValue(PreferenceConstants.GRIFFIN_AGENT_SELECTION, true);
		}
	}

	private interface MigrateTask {
		void runTask(IPreferenceStore store);
	}
}
