package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * The categories a plugin.properties entry may name for a plugin.
 */
public class PluginCategory {

  public static final Item FRAMEWORK = new Item("framework");
  public static final Item SERVER = new Item("server");
  public static final Item OTHER = new Item("other");

  public static final Item[] ALL = { FRAMEWORK, SERVER, OTHER };
}
