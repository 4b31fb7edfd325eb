/*
 * Keeps JRebel project path variables in step with the Eclipse workspace. Calling startListener
 * registers a resource-change listener and schedules one pass over the existing projects after 10
 * seconds on the shared executor. Both the listener and that pass ask the same
 * ProjectsPathProvider for a map from project id to directory. They then hand each entry to
 * JRebelConfiguration.getDefault().addProjectPathVariable. Nothing is watched until startListener
 * is called.
 */
package org.zeroturnaround.eclipse.projectpath;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.eclipse.jrebel.ProjectsPathProvider;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Listens to project path changes and updates JRebel config.
 *
 */
public class EclipseProjectPathListener {

  private static final Log log = Log.getInstance(EclipseProjectPathListener.class);

  /**
   * Built when the object is constructed, but it only receives events once startListener has added
   * it to the workspace.
   */
  private final IResourceChangeListener resourceChangeListener = createResourceChangeListener();
  private final ProjectsPathProvider projectsPathProvider = new ProjectsPathProvider();

  public void startListener() {
    // Only POST_CHANGE events are requested, and the listener checks the event type again before
    // walking the delta.
    EclipseUtil.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
    // the listener only reacts to projects added or opened after registration,
    // so projects that are already in the workspace are handled separately
    SharedScheduler.getExecutor().schedule(this::triggerForExistingProjects, 10, TimeUnit.SECONDS);
  }

  /**
   * Runs on the shared scheduler thread, not the thread that called startListener. It sends every
   * entry from getProjects through the same configuration call the listener uses.
   */
  private void triggerForExistingProjects() {
    Map<String, File> projectPathsMap = projectsPathProvider.getProjects();
    for (String projectId : projectPathsMap.keySet()) {
      JRebelConfiguration.getDefault().addProjectPathVariable(projectId, projectPathsMap.get(projectId));
    }
  }

  private IResourceChangeListener createResourceChangeListener() {
    return event -> {
      if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
        try {
          // The visitor returns true only for the workspace root, so the walk goes down to the
          // root's children, the projects. It returns false for each project, so folders and files
          // inside projects are never visited.
          event.getDelta().accept(delta -> {
            int type = delta.getResource().getType();
            if (type == IResource.ROOT) {
              return true;
            }
            // a project is handled either when it is added to the workspace,
            // or when a project that was added in a closed state gets opened
            if (projectAdded(delta) || projectOpened(delta)) {
              Map<String, File> projectPathsMap = projectsPathProvider.getForSingleProject(delta.getResource().getProject());
              for (String projectId : projectPathsMap.keySet()) {
                JRebelConfiguration.getDefault().addProjectPathVariable(projectId, projectPathsMap.get(projectId));
              }
              return false;
            }
            return false;
          });
        } catch (CoreException e) {
          log.warn(e);
        }
      }
    };
  }

  /**
   * A project added in a closed state fails the isOpen check here and is picked up later by
   * projectOpened when it is opened.
   */
  private boolean projectAdded(IResourceDelta delta) {
    IResource source = delta.getResource();
    if (source.getType() == IResource.PROJECT
        && delta.getKind() == IResourceDelta.ADDED
        && source.getProject().isOpen()) {
      return true;
    }
    return false;
  }

  /**
   * The OPEN flag is set when a project is closed as well as when it is opened. The isOpen check
   * keeps only the opening case.
   */
  private boolean projectOpened(IResourceDelta delta) {
    IResource source = delta.getResource();
    if (source.getType() == IResource.PROJECT
        && delta.getKind() == IResourceDelta.CHANGED
        && ((delta.getFlags() & IResourceDelta.OPEN) != 0)
        && source.getProject().isOpen()) {
      return true;
    }
    return false;
  }

}
