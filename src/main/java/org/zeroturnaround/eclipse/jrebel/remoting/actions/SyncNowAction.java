/*
 * A context-menu delegate that starts an immediate sync of the selected projects to remote
 * servers. selectionChanged stores the selection and enables the action only when the project it
 * resolves to has remoting enabled. run then takes all projects from the stored selection and
 * hands them to SynchronizationUtil, which does the work in a background job.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class SyncNowAction implements IObjectActionDelegate {

  private static final ConsoleLog console = ConsoleLog.getInstance(SyncNowAction.class);

  private ISelection selection;

  public void run(IAction action) {
    console.debug("Manually triggered remote server synchronization.");

    // The list is passed on without checking remoting status here, and an empty list schedules
    // nothing.
    List<IProject> projects = RebelXmlGenerator.getProjectsFromSelection(selection);
    if (!projects.isEmpty()) {
      action.setEnabled(true);
      SynchronizationUtil.synchronizeProjects(projects);
    }
  }

  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    // Enable the action only for a remoting-enabled project
    IProject selectedProject = RebelXmlGenerator.getProjectFromSelection(selection);
    // The null check covers selections that resolve to no project.
    boolean isJRebelRemotingProject = selectedProject != null && ProjectHelper.isJRebelRemotingProject(selectedProject);
    action.setEnabled(isJRebelRemotingProject);
  }

  /**
   * The interface requires this method, but the action does not use the active part.
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
  }

}
