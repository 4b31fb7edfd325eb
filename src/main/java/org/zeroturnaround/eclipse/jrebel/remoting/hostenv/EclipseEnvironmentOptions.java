/*
 * Supplies IDE environment values to the JRebel client through one shared instance, answering each
 * requested property from platform info or stored preferences.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.hostenv;

import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.preferences.PreferenceReader;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;

public class EclipseEnvironmentOptions implements EnvironmentOptions {
	/**
	 * Created eagerly at class load; the private constructor keeps this the only instance.
	 */
	private static final EclipseEnvironmentOptions instance = new EclipseEnvironmentOptions();

	private EclipseEnvironmentOptions() {
	}

	public static EclipseEnvironmentOptions getInstance() {
		return instance;
	}

	public String getProperty(Property property) {
		switch (property) {
			case PROPERTY_IDE:
				return "eclipse";
			case PROPERTY_IDE_VERSION:
				return PlatformInfo.getVersion();
			case PROPERTY_IDE_PRODUCT:
				return PlatformInfo.getProductNameArgValue();
			case PROPERTY_IDE_PLUGIN_VERSION:
				return PlatformInfo.getTrimmedJRebelPluginVersionForRelease();
			case PROPERTY_IDE_PLATFORM_VERSION:
				return PlatformInfo.getPlatformVersion();
			case PROPERTY_SYNC_AUTOMATICALLY:
				// The global sync-on-build preference, as "true" or "false".
				return String.valueOf(PreferenceReader.isSyncOnBuildGlobal());
		}

		// Reached for any property not listed above; a null property instead throws
		// NullPointerException at the switch.
		return null;
	}
}
