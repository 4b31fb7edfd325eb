package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.resources.IProject;

public interface IMavenProjectInfo {

  /**
   * Extension point id under which Maven project info providers are registered.
   */
  public static final String EXTENSION_ID = "org.zeroturnaround.rebel.maven.info";

  /**
   * Return the maven group id for the given project
   */
  String getMavenGroupId(IProject project);

  /**
   * Return the maven artifact id for the given project
   */
  String getMavenArtifactId(IProject project);

}
