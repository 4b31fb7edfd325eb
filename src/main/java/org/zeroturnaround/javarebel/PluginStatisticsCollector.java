package org.zeroturnaround.javarebel;

import java.util.Comparator;
import java.util.Map;

/**
* Plugin statistic collector service. 
*/
public interface PluginStatisticsCollector {
	/**
	 * Adds item into statistics report.
	 * @param key item key
	 * @param value item value
	 */
	void addStatisticsItem(String key, String value);

	/**
	 * Adds item into statistics report.
	 * @param key item key
	 * @param value item value
	 * @param collisionComparator comparator used to decide which value have new for key
	 */
	void addStatisticsItem(String key, String value, Comparator<String> collisionComparator);

	/**
	 * @return Map of all added items
	 */
	Map<String,String> getAllItems();
	
	/**
	 * @param key item key
	 * @return item value or <code>null</code> if item is not set
	 */
	public String getItem(String key);
}
