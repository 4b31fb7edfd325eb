package org.zeroturnaround.javarebel;

/**
* Keys for plugin statistic collector.
*/
public class PluginStatisticsCollectorKeys {
  /** Key for the Grails framework version. */
	public static final String GRAILS_FRAMEWORK_VERSION_KEY = "frameworks.grails";
}
