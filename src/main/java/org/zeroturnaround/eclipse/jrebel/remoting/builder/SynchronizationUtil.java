/*
 * Static helpers that find remoting-enabled projects in the workspace and schedule their sync to
 * remote servers. Discovery checks every workspace project with
 * ProjectHelper.isJRebelRemotingProject. synchronizeProjects wraps the work in a background Job
 * that passes the list to EclipseFileEventProcessorManager along with the IdeRemoting instance.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.BaseRemoteModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class SynchronizationUtil {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SynchronizationUtil.class);

  /**
   * The emptiness check scans the workspace a second time rather than reusing remotingProjects;
   * with no remoting projects, nothing is scheduled.
   */
  public static void synchronizeAll() {
    List<IProject> remotingProjects = getRemotingProjectsList();
    if (hasProjectsWithRemotingEnabled()) {
      synchronizeProjects(remotingProjects);
    }
  }

  public static boolean hasProjectsWithRemotingEnabled() {
    return !getRemotingProjectsList().isEmpty();
  }

  public static List<IProject> getRemotingProjectsList() {
    IProject[] allProjects = EclipseUtil.getAllProjects();
    List<IProject> remotingProjects = new ArrayList<IProject>();
    for (IProject project : allProjects) {
      if (ProjectHelper.isJRebelRemotingProject(project)) {
        remotingProjects.add(project);
      }
    }
    return remotingProjects;
  }

  /**
   * Each matching project is wrapped in a new RemotingProject, in the order
   * EclipseUtil.getAllProjects returns them.
   */
  public static List<BaseRemoteModule> getRemotingProjects() {
    List<IProject> projects = getRemotingProjectsList();
    ArrayList<BaseRemoteModule> result = new ArrayList<BaseRemoteModule>();
    for (IProject project : projects) {
      result.add(new RemotingProject(project));
    }
    return result;
  }

  public static void synchronizeProject(IProject project) {
    // Collections.singletonList gives an immutable one-element list, so a single project takes the
    // same job path as several.
    synchronizeProjects(Collections.singletonList(project));
  }

  public static void synchronizeProjects(List<IProject> projects) {
    // The job captures the list and reads it later on a worker thread, so callers should not
    // change the list after this call. The count in the title is taken now, for example
    // "Synchronizing 3 projects to remote servers."
    consoleLog.debug("Scheduling remote server synchronization for {} projects.", projects.size());
    Job job = new Job("Synchronizing " + projects.size() + " projects to remote servers.") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        EclipseFileEventProcessorManager.getInstance().syncChanges(IdeRemoting.getInstance(), projects);
        // The job reports OK once syncChanges returns, and any exception from it reaches the job
        // framework instead.
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

}
