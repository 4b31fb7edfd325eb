/*
 * Eclipse object-action delegate that flips the JRebel nature of the project taken from the
 * current selection. The workbench calls selectionChanged and setActivePart, which store the
 * selection and refresh the action's label and enablement. run toggles the nature of that same
 * project, then refreshes again so the label matches the new state.
 */
package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RedeployProjectNotification;

public class ToggleJRebelNatureAction implements IObjectActionDelegate {

  private final static Log log = Log.getInstance(ToggleJRebelNatureAction.class);

  private ISelection selection;

  @Override
  public void run(IAction action) {
    IProject project = getSelectedProject();
    if (project != null) {
      toggleNature(project);
    }
    // Runs even when no project is selected, which leaves the action disabled.
    updateDescription(action);
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    updateDescription(action);
  }

  private void updateDescription(IAction action) {
    IProject project = getSelectedProject();
    if (project != null) {
      boolean isJRebelProject = ProjectHelper.isJRebelProject(project);
      // The label offers the opposite of the current state, so an enabled project shows "Disable
      // JRebel".
      action.setText(isJRebelProject ? "Disable JRebel" : "Enable JRebel");
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }
  }

  @Override
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    updateDescription(action);
  }

  private void toggleNature(IProject project) {
    boolean wasEnabled = ProjectHelper.isJRebelProject(project);
    try {
      // Passes the inverse of the state read just above. Any exception is only logged, and run
      // still refreshes the label afterwards.
      JRebelProject.updateJRebelEnablement(project, !wasEnabled, new NullProgressMonitor());
      if (!wasEnabled) {
        // show notification if we just enabled.
        RedeployProjectNotification.show(false);
      }
    } catch (Exception e) {
      log.warn(e);
    }
  }

  private IProject getSelectedProject() {
    return RebelXmlGenerator.getProjectFromSelection(selection);
  }
}
