/*
 * Derives a sanitized remote module id for a workspace project and records in the preferences
 * which build source produced it. getRemoteId looks up optional Maven and Gradle info hooks. It
 * takes the Maven branch when the project is a Maven project and that hook exists, then the Gradle
 * branch under the same rule, and otherwise falls back to the project name alone. Each branch
 * passes name, group and artifact to RebelRemoteModuleName.constructModuleName and stores metrics
 * before the single sanitizing step.
 */
package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.actions.extension.IGradleProjectInfo;
import org.zeroturnaround.eclipse.actions.extension.IMavenProjectInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.remote.RebelRemoteModuleName;

public class RemoteModuleName {

  private final static Log log = Log.getInstance(RemoteModuleName.class);

  @NotNull
  public static String getRemoteId(@NotNull IProject project) {
    // Either hook can be null when it is not registered. A null hook sends the project to the next
    // branch even if its build type matches.
    IMavenProjectInfo mavenProjectInfo = Hooks.getHookOpt(IMavenProjectInfo.class, "org.zeroturnaround.rebel.maven.info");
    IGradleProjectInfo gradleProjectInfo = Hooks.getHookOpt(IGradleProjectInfo.class, "org.zeroturnaround.rebel.gradle.info");

    String remoteId;
    if (ProjectHelper.isMavenProject(project) && mavenProjectInfo != null) {
      remoteId = getMavenRemoteId(mavenProjectInfo, project);
    } else if (ProjectHelper.isGradleProject(project) && gradleProjectInfo != null) {
      remoteId = getGradleRemoteId(gradleProjectInfo, project);
    } else {
      // Group and artifact are null here, so the id is built from the project name only, and the
      // metrics record the source "none".
      remoteId = RebelRemoteModuleName.constructModuleName(project.getName(), null, null);
      storeRemoteIdMetrics(project.getName(), null, null, "none");
      log.info("Module {} is not detected as gradle or maven for remote id generation", project);
    }
    // Sanitizing happens once here after every branch, so the two helper methods return
    // unsanitized names.
    return RebelRemoteModuleName.sanitizeName(remoteId);
  }


  private static String getMavenRemoteId(IMavenProjectInfo mavenProjectInfo, IProject project) {
    String groupId = mavenProjectInfo.getMavenGroupId(project);
    String artifactId = mavenProjectInfo.getMavenArtifactId(project);
    log.info("Calculating remote id using maven from module name '{}', group '{}', artifactId '{}'",
      new Object[]{project.getName(), groupId, artifactId});
    storeRemoteIdMetrics(project.getName(), groupId, artifactId, "maven");
    return RebelRemoteModuleName.constructModuleName(project.getName(), groupId, artifactId);
  }


  private static String getGradleRemoteId(IGradleProjectInfo gradleProjectInfo, IProject project) {
    String groupId = gradleProjectInfo.getGroupId(project);
    String artifactId = gradleProjectInfo.getArtifactId(project);
    log.info("Calculating remote id using gradle from module name '{}', group '{}', artifactId '{}'",
      new Object[]{project.getName(), groupId, artifactId});
    storeRemoteIdMetrics(project.getName(), groupId, artifactId, "gradle");
    return RebelRemoteModuleName.constructModuleName(project.getName(), groupId, artifactId);
  }


  /**
   * Writes four keys in one transaction so they are stored together. The two available flags are
   * true only for a non-null, non-empty value. The match flag compares the project name with the
   * artifact id, so a null artifactId always gives false. For example, project "shop" with
   * artifactId "shop" stores match=true.
   */
  private static void storeRemoteIdMetrics(String moduleName, String groupId, String artifactId, String idSource) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    prefs.run(
      new PreferencesTransaction()
        .put("ide.rebel-xml.id.source", idSource)
        .put("ide.rebel-xml.groupid.available", Boolean.toString(groupId != null && !groupId.isEmpty()))
        .put("ide.rebel-xml.artifactid.available", Boolean.toString(artifactId != null && !artifactId.isEmpty()))
        .put("ide.rebel-xml.artifactid.match", Boolean.toString(moduleName.equals(artifactId))));
  }

}
