package com.talnolio.jrebel.conf.bus.plugin;

/**
 * What a plugin jar tells about itself.
 */
public interface PluginInfo {

  /**
   * Never null for an info read by PluginUtil.
   */
  String getId();

  String getName();
}
