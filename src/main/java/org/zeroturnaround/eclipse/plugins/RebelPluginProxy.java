/*
 * Collects local file paths of resources contributed to the plugins extension point for a Java
 * project. For each contribution, the resource attribute of each child is resolved against the
 * contributor's bundle. If the contribution has a class attribute and that class is an
 * IRebelPluginProvider, the provider is asked for more resource names, which are resolved the same
 * way. All paths go into one list, and failures are logged and skipped. hasPlugins only checks
 * whether any contribution exists.
 */
package org.zeroturnaround.eclipse.plugins;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jdt.core.IJavaProject;
import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.IRebelPluginProvider;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelPluginProxy {

	private static final Log log = Log.getInstance(RebelPluginProxy.class);

	private static final String REBEL_PLUGIN_ID = "org.zeroturnaround.eclipse.plugins";

	/**
	 * Fetches all providers and merges the results together.
	 */
	public List<String> getPluginResources(final IJavaProject project) {
		final List<String> result = new ArrayList<String>();
		final IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(REBEL_PLUGIN_ID);

		for (int i = 0; i < config.length; i++) {
			final IConfigurationElement element = config[i];
			// Paths resolve inside the contributing plugin's bundle, not this one's.
			final String pluginId = element.getContributor().getName();
			final Bundle bundle = Platform.getBundle(pluginId);
			IConfigurationElement[] children = element.getChildren();

			for (int j = 0; j < children.length; j++) {
				// Each child is tried on its own, so a bad resource is logged and the rest are
				// kept.
				try {
					String resource = children[j].getAttribute("resource");

					if (resource != null) {
						URL url = bundle.getResource(resource);
						// FileLocator turns the bundle URL into a file URL, so getFile yields a
						// local path.
						URL jarURL = FileLocator.toFileURL(url);
						result.add(jarURL.getFile());

					}
				} catch (Exception e) {
					log.error(e);
				}
			}

			if (element.getAttribute("class") != null) {
				try {
					final Object obj = element.createExecutableExtension("class");

					if (obj instanceof IRebelPluginProvider) {
						// SafeRunner passes anything thrown to handleException, and paths added
						// before the failure stay in the result.
						ISafeRunnable runnable = new ISafeRunnable() {

							public void handleException(Throwable exception) {
								log.error(exception);
							}

							public void run() throws Exception {
								String[] resources = ((IRebelPluginProvider) obj).getPluginResources(project);

								for (int k = 0; k < resources.length; k++) {
									String resource = resources[k];
									URL url = bundle.getResource(resource);
									URL jarURL = FileLocator.toFileURL(url);
									result.add(jarURL.getFile());

								}
							}
						};

						SafeRunner.run(runnable);
					}
				} catch (Exception e) {
					log.error(e);
				}
			}
		}

		return result;
	}

	public static boolean hasPlugins() {

		IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(REBEL_PLUGIN_ID);
		if (config.length > 0) {
			return true;
		}

		return false;
	}
}
