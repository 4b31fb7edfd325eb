/*
 * Collects the enabled contributions to the servers-tab extension point and turns them into tabs
 * and into one set of container roots. getProviders loads the hooks registered under EXT_ID and
 * keeps those whose isEnabled returns true. The other two methods call it again on every use, so
 * each provider's enabled state is read fresh each time.
 */
package org.zeroturnaround.eclipse.config.extension;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.custom.CTabFolder;
import org.zeroturnaround.eclipse.Hooks;

public class ConfigCenterServersTabProviders {
	//
	// Public
	//

	public static final String EXT_ID = "org.zeroturnaround.eclipse.config.serversTab";

	public static IConfigCenterServersTabProvider[] getProviders() {
		List<IConfigCenterServersTabProvider> ts = Hooks.getHookList(IConfigCenterServersTabProvider.class, EXT_ID);
		List<IConfigCenterServersTabProvider> enabledProviders = new ArrayList<IConfigCenterServersTabProvider>();
		for (IConfigCenterServersTabProvider p : ts) {
			if (p.isEnabled()) {
				enabledProviders.add(p);
			}
		}
		return enabledProviders.toArray(new IConfigCenterServersTabProvider[enabledProviders.size()]);
	}

	public static IConfigCenterServersTab[] getServersTabs(CTabFolder tabFolder) {
		List<IConfigCenterServersTab> tabs = new ArrayList<IConfigCenterServersTab>();
		IConfigCenterServersTabProvider[] providers = getProviders();
		// Sorts by ascending priority, so the lower value comes first: priorities 10 and 5 put the
		// priority-5 provider first, and createTab is then called in that order.
		Arrays.sort(providers, (o1, o2) -> {
			return o1.priority() - o2.priority();
		});
		for (IConfigCenterServersTabProvider provider : providers) {
			tabs.add(provider.createTab(tabFolder));
		}
		return tabs.toArray(new IConfigCenterServersTab[tabs.size()]);
	}

	public static Set<File> getAllKnownContainerRoots() {
		Set<File> roots = new HashSet<File>();
		for (IConfigCenterServersTabProvider provider : getProviders()) {
			// The HashSet drops duplicates by File equality when two providers report the same
			// root.
			roots.addAll(provider.getKnownContainerRoots());
		}
		return roots;
	}
}
