package org.zeroturnaround.jrebel.client.xmlgen;

/**
 * Build tools that can generate rebel.xml through their own plugin.
 */
public enum BuildTool {
  MAVEN("Maven"),
  GRADLE("Gradle");

  private final String name;

  BuildTool(String name) {
    this.name = name;
  }

  /**
   * Display name, e.g. "Maven".
   */
  public String getName() {
    return name;
  }
}
