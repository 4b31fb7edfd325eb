/*
 * Mutable holder of one plugin's metadata, filled field by field through setters and read back
 * through the PluginInfo view, which exposes only the id and the name.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Filled by PluginUtil from the plugin class and plugins/plugin.properties.
 */
public class PluginInfoImpl implements PluginInfo {

  /**
   * Every field stays null or false until its setter runs; no setter checks its argument, and a
   * later call simply overwrites an earlier one.
   */
  private String id;
  private String name;
  private String jarName;
  private String className;
  private String description;
  private String author;
  private String website;
  private String supportedVersions;
  private String testedVersions;
  /**
   * Starts true, so a plugin counts as enabled by default unless setEnabledByDefault(false) is
   * called; corePlugin starts false.
   */
  private boolean enabledByDefault = true;
  private boolean corePlugin;
  /**
   * An Item such as the constants in PluginCategory; null until setCategory is called.
   */
  private Item category;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setJarName(String jarName) {
    this.jarName = jarName;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public void setSupportedVersions(String supportedVersions) {
    this.supportedVersions = supportedVersions;
  }

  public void setTestedVersions(String testedVersions) {
    this.testedVersions = testedVersions;
  }

  public void setEnabledByDefault(boolean enabledByDefault) {
    this.enabledByDefault = enabledByDefault;
  }

  public void setCorePlugin(boolean corePlugin) {
    this.corePlugin = corePlugin;
  }

  public void setCategory(Item category) {
    this.category = category;
  }
}
