/*
 * Supplies the Eclipse side of the rebel.xml generation metrics. getBuildToolCount counts
 * workspace projects by build tool, and that counter is passed as a callback to
 * SharedRebelXmlGenerationMetrics for the convert and status messages.
 */
package org.zeroturnaround.eclipse.nature.rebelconf;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics;

/**
 * Metrics for rebel.xml generation.
 */
public class RebelXmlGenerationMetrics {
  /**
   * Used by the two instance methods; getAvailableProjectCounts calls the static shared method
   * instead.
   */
  SharedRebelXmlGenerationMetrics shared = new SharedRebelXmlGenerationMetrics();

  public static Map<String, Object> getAvailableProjectCounts() {
    return SharedRebelXmlGenerationMetrics.getAvailableProjectCounts(RebelXmlGenerationMetrics::getBuildToolCount);
  }

  static SharedRebelXmlGenerationMetrics.BuildToolCount getBuildToolCount() {
    int gradle = 0;
    int maven = 0;
    for (IProject project : EclipseUtil.getAllProjects()) {
      // Gradle is checked first, so a project that is both Gradle and Maven counts only as Gradle.
      // For example, 2 Gradle-only, 1 both and 3 Maven-only give gradle 3 and maven 3.
      if (ProjectHelper.isGradleProject(project))
        gradle++;
      else if (ProjectHelper.isMavenProject(project))
        maven++;
    }
    // The constructor takes maven first, then gradle, which is the reverse of the order the local
    // counters are declared in.
    return new SharedRebelXmlGenerationMetrics.BuildToolCount(maven, gradle);
  }

  public void sendConvertMessage(RebelXmlAction action, int changedModules) {
    shared.sendConvertMessage(action, changedModules, RebelXmlGenerationMetrics::getBuildToolCount);
  }

  public void scheduleStatusMessage() {
    shared.scheduleStatusMessage(RebelXmlGenerationMetrics::getBuildToolCount);
  }
}
