/*
 * A context-menu delegate that switches remote server support on or off for the selected project
 * and keeps the menu label in step. Both selection and part changes refresh the label and enabled
 * state from the stored selection. run toggles only projects that are already JRebel projects,
 * then refreshes the label to match the new state.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RedeployProjectNotification;

public class ToggleRemotingNatureAction implements IObjectActionDelegate {

  private static final Log log = Log.getInstance(ToggleRemotingNatureAction.class);

  private ISelection selection;

  public void run(IAction action) {
    IProject project = getSelectedProject();
    if (project != null && ProjectHelper.isJRebelProject(project)) {
      action.setEnabled(true);
      toggleNature(project);
    } else {
      action.setEnabled(false);
    }
    // This runs after the toggle, so the label reads the new state: a project that was just
    // enabled shows "Disable remote server support". It also sets the final enabled state,
    // overriding the setEnabled calls above.
    updateDescription(action);
  }

  /**
   * The new state is the inverse of the current one, and the redeploy notification is shown only
   * when enabling. Any exception is logged as a warning and not rethrown.
   */
  protected void toggleNature(IProject project) {
    boolean wasEnabled = ProjectHelper.isJRebelRemotingProject(project);
    log.info("Toggling project's JRebel remote server nature to {}, project: {}", !wasEnabled, project);
    try {
      new RebelRemotingProvider().updateRemotingEnablement(project, !wasEnabled);
      if (!wasEnabled) {
        RedeployProjectNotification.show(true);
      }
    } catch (Exception e) {
      log.warn(e);
    }
  }

  /**
   * Any non-null project enables the action, whether or not it is a JRebel project, and a
   * selection that resolves to no project disables it.
   */
  private void updateDescription(IAction action) {
    IProject project = getSelectedProject();
    if (project != null) {
      boolean isRemotingProject = ProjectHelper.isJRebelRemotingProject(project);
      action.setText(isRemotingProject ? "Disable remote server support" : "Enable remote server support");
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }

  }

  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    updateDescription(action);
  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    updateDescription(action);
  }

  protected IProject getSelectedProject() {
    return RebelXmlGenerator.getProjectFromSelection(selection);
  }

}
