/*
 * Resolves one PluginStatisticsCollector when the class initializes: it loads an implementation by
 * class name through reflection, or falls back to a collector that discards every item and reports
 * none, so getInstance always returns the same shared object.
 */
package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Factory to get available {@link PluginStatisticsCollector} from class loader.
 */
public class PluginStatisticsCollectorFactory {
	private static final PluginStatisticsCollector INSTANCE;

	static {
		PluginStatisticsCollector inst = null;
		// A missing class leaves inst null and selects the fallback, while instantiation or access
		// failures are rethrown, which makes class initialization itself fail.
		try {
			final Class<?> clazz = Class.forName("com.talnolio.javarebel.PluginStatisticsCollectorImpl");
			inst = (PluginStatisticsCollector) clazz.newInstance();
		} catch (ClassNotFoundException e) {
			// no worries
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		if (inst == null) {
			inst = new PluginStatisticsCollector() {
				@Override
				public void addStatisticsItem(String key, String value) {
				}

				@Override
				public void addStatisticsItem(String key, String value, Comparator<String> collisionComparator) {
				}

				@Override
				public Map<String, String> getAllItems() {
					return Collections.EMPTY_MAP;
				}
				
				@Override
				public String getItem(String key) {
					return null;
				}
			};
		}
		INSTANCE = inst;
	}

	public static PluginStatisticsCollector getInstance() {
		return INSTANCE;
	}
}
