package org.zeroturnaround.jrebel.ide.common.remote;

import org.apache.commons.lang3.StringUtils;

/**
 * The module name a project has on the remote server (the id in rebel-remote.xml).
 */
public class RebelRemoteModuleName {

  /**
   * groupId.artifactId when the build tool gives both, the artifactId alone when only it is
   * known, else the project name.
   */
  public static String constructModuleName(String projectName, String groupId, String artifactId) {
    if (StringUtils.isBlank(artifactId)) {
      return projectName;
    }
    return StringUtils.isBlank(groupId) ? artifactId : groupId + "." + artifactId;
  }

  /**
   * Keeps letters, digits, '.', '-' and '_'; anything else becomes '_'.
   */
  public static String sanitizeName(String name) {
    return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
  }
}
