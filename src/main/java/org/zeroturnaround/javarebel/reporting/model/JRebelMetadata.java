package org.zeroturnaround.javarebel.reporting.model;

/**
 * The IDE and plug-in that send the report.
 */
public class JRebelMetadata {

  public final String ideName;
  public final String ideVersion;
  public final String pluginVersion;

  public JRebelMetadata(String ideName, String ideVersion, String pluginVersion) {
    this.ideName = ideName;
    this.ideVersion = ideVersion;
    this.pluginVersion = pluginVersion;
  }
}
