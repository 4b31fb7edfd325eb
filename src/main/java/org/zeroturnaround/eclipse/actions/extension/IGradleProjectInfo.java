package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.resources.IProject;

public interface IGradleProjectInfo {

  /**
   * Extension point id under which Gradle project info providers are registered.
   */
  public static final String EXTENSION_ID = "org.zeroturnaround.rebel.gradle.info";

  /**
   * Return the gradle group id for the given project
   */
  String getGroupId(IProject project);

  /**
   * Return the gradle artifact id for the given project
   */
  String getArtifactId(IProject project);

}
