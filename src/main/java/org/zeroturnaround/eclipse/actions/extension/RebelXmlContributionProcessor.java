/*
 * Gathers the contributors registered under the extension id and merges their answers for one
 * project.
 */
package org.zeroturnaround.eclipse.actions.extension;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.Hooks;

public class RebelXmlContributionProcessor {

  private static final String EXTENSION_ID = "org.zeroturnaround.rebel.xml.extension";

  public static List<IRebelXmlContributor> getRebelXmlContributors() {
    return Hooks.getHookList(IRebelXmlContributor.class, EXTENSION_ID);
  }

  /**
   * Returns true as soon as any contributor claims the project's default classpath entries; with
   * no contributors the answer is false.
   */
  public static boolean isDefaultClasspathEntriesHandledByContributor(IProject project) {
    for (IRebelXmlContributor contributor : getRebelXmlContributors()) {
      if (contributor.isHandlingDefaultClassPathEntries(project)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Concatenates every contributor's classpath entries into a new list in contributor order,
   * keeping duplicates across contributors.
   */
  public static List<RebelClasspathEntry> processClasspathEntries(IProject project) {
    List<RebelClasspathEntry> cpEntries = new ArrayList<RebelClasspathEntry>();
    List<IRebelXmlContributor> rebelXmlContributors = getRebelXmlContributors();
    for (IRebelXmlContributor contributor : rebelXmlContributors) {
      cpEntries.addAll(contributor.getClasspathEntries(project));
    }

    return cpEntries;
  }

  /**
   * Merges web entries the same way as classpath entries; each call asks Hooks again for the
   * contributor list.
   */
  public static List<RebelWebEntry> processWebEntries(IProject project) {
    List<RebelWebEntry> webEntries = new ArrayList<RebelWebEntry>();
    List<IRebelXmlContributor> rebelXmlContributors = getRebelXmlContributors();
    for (IRebelXmlContributor contributor : rebelXmlContributors) {
      webEntries.addAll(contributor.getWebPathEntries(project));
    }

    return webEntries;
  }

}
