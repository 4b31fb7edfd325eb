package org.zeroturnaround.eclipse.preferences;

/**
 * Preference constants.
 */
public class PreferenceConstants {

	/**
	 * Location of jrebel.jar
	 */
	public static final String JREBEL_JAR_PATH = "jrebelJarPath";
	/**
	 * Enable embedded jrebel
	 */
	public static final String GRIFFIN_AGENT_SELECTION = "jrebelBeta6";
	/**
	 * Launch-check enabled
	 */
	public static final String JREBEL_PRE_LAUNCH_CHECK = "jrebelPreLaunchCheck";
	/**
	 * Automatically add JRebel nature
	 */
	public static final String JREBEL_AUTO_ADD_NATURE = "jrebelAutoNature";
	/**
	 * Select whether JRebel server should use proxy servers registered in the Eclipse environment (if available)
	 */
	public static final String JREBEL_ACTIVATE_USE_PROXY = "jrebelActivateUseProxy";
	/**
	 * Whether to run embedded JRebel or to show in-IDE suggestions. At the moment controls only in-IDE for webapps
	 * 0 = use embedded JRebel
	 * 1 = run in IDE
	 */
	public static final String JREBEL_RUN_VIA_IDE_RADIO = "jrebelRunViaIdeRadio";

	/**
	 * Boolean, default false. The jrebel.remoting.* keys below must keep these names: the
	 * plugin-merge migration copies them from the remoting plugin's store under the same key.
	 */
	public static final String ENABLE_DEBUGGER_LOGGING = "enableDebuggerLogging";

	/**
	 * Show Eclipse Debug Console output from running applications in additional "JRebel Log" Console.
	 */
	public static final String ENABLE_CONSOLE_DEBUG = "jrebel.remoting.debugOutput";
	/**
	 * Show "JRebel Log" Console on any Debug Console output
	 */
	public static final String CONSOLE_SHOW_ON_OUTPUT = "jrebel.remoting.showOnOutput";
	/**
	 * Show "JRebel Log" Console on error output
	 */
	public static final String CONSOLE_SHOW_ON_ERROR = "jrebel.remoting.showOnError";
	/**
	 * Show notification after succeeded sync
	 */
	public static final String SHOW_SYNC_SUCCEEDED_NOTIFICATON = "jrebel.remoting.showSyncSucceededNotification";
	/**
	 * Enable sync/build on global level. This is needed for build/sync on workspace level.
	 */
	public static final String SYNC_ON_BUILD_GLOBAL = "jrebel.remoting.syncOnBuildGlobal";
	/**
	 * Integer holding the highest migration step applied. PreferenceInitializer compares it with
	 * its step numbers so each migration runs once.
	 */
	public static final String PREFERENCE_STORE_VERSION = "preference.store.version";
}
