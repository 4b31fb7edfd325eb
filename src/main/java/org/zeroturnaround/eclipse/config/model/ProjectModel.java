/*
 * Static helpers over workspace projects. One helper narrows a mixed selection to Java projects
 * sorted by name; the other two scan every workspace project through ProjectHelper. Lookup
 * failures for a single project are swallowed, so one bad project never stops the scan.
 */
package org.zeroturnaround.eclipse.config.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaProject;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ProjectModel {
  private static final Log log = Log.getInstance(ProjectModel.class);

  /**
   * Accepts both resource projects carrying the Java nature and JDT Java model elements,
   * unwrapping the latter to their IProject. Any other element is dropped, so the result can be
   * shorter than the input and is empty for an empty array.
   */
  public static IProject[] filterJavaProjects(Object[] elements) {
    ArrayList<IProject> javaProjects = new ArrayList<>(elements.length);

    for (Object element : elements) {
      if (element instanceof IProject) {
        IProject project = (IProject) element;
        if (ProjectHelper.hasNature(project, JavaCore.NATURE_ID)) {
          javaProjects.add(project);
        }
      } else if (element instanceof JavaProject) {
        javaProjects.add(((JavaProject) element).getProject());
      }
    }

    // Sorting happens before the copy to an array, so callers always get name order, for example
    // "api", "core", "web".
    sortProjectList(javaProjects);
    return javaProjects.toArray(new IProject[javaProjects.size()]);
  }

  /**
   * Stops at the first match. An exception from one project is treated as "not a rebel project"
   * and the loop moves on.
   */
  public static boolean anyJRebelProjects() {
    for (IProject project : EclipseUtil.getAllProjects()) {
      try {
        if (ProjectHelper.isJRebelProject(project)) {
          return true;
        }
      } catch (Exception e) {
        // just continue
      }
    }

    return false;
  }

  /**
   * Projects whose lookup returns null are skipped. A CoreException is only logged at debug level,
   * so the list may silently miss that project.
   */
  public static List<JRebelProject> getJRebelProjects() {
    List<JRebelProject> result = new ArrayList<>();
    for (IProject project : EclipseUtil.getAllProjects()) {
      try {
        JRebelProject jRebelProject = ProjectHelper.getJRebelProject(project);
        if (jRebelProject != null) {
          result.add(jRebelProject);
        }
      } catch (CoreException e) {
        // just continue
        log.debug(e);
      }
    }
    return result;
  }

  private static void sortProjectList(List<IProject> projects) {
    Collections.sort(projects, new Comparator<IProject>() {
      @Override
      public int compare(IProject p1, IProject p2) {
        // A null name on the first project sorts it before the other project.
        if (p1.getName() == null) {
          return -1;
        }
        return p1.getName().compareTo(p2.getName());
      }
    });
  }

}
