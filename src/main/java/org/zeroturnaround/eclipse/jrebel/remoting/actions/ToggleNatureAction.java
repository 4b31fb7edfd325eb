/*
 * Eclipse popup action that switches one selected JRebel project between having and lacking remote
 * server support, and keeps the menu item's label and enabled state matching. The workbench calls
 * selectionChanged and setActivePart, which store the selection and refresh the label. run
 * resolves that selection to one project, toggles it through RebelRemotingProvider, then refreshes
 * the label again.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ToggleNatureAction implements IObjectActionDelegate {

  private static final Log log = Log.getInstance(ToggleNatureAction.class);

  private ISelection selection;
  private Shell shell;

  public void run(IAction action) {
    IProject project = getSelectedProject();
    if (project != null && ProjectHelper.isJRebelProject(project)) {
      action.setEnabled(true);
      toggleNature(project);
    } else {
      action.setEnabled(false);
    }
    // Re-reads the remoting state after the toggle, so the label switches to the opposite wording.
    updateDescription(action);
  }

  private void toggleNature(IProject project) {
    // The new state is the inverse of the current one; a CoreException is only logged, not
    // rethrown.
    boolean wasEnabled = ProjectHelper.isJRebelRemotingProject(project);
    log.info("Toggling project's JRebel remote server nature to " + !wasEnabled);
    try {
      ((IRebelRemotingProvider) new RebelRemotingProvider()).updateRemotingEnablement(project, !wasEnabled, null);
    } catch (CoreException e) {
      log.error(e);
    }
  }

  private void updateDescription(IAction action) {
    IProject project = getSelectedProject();
    if (project != null) {
      boolean isRemotingProject = ProjectHelper.isJRebelRemotingProject(project);
      action.setText(isRemotingProject ? "Disable remote server support" : "Enable remote server support");
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }
    action.setChecked(false);
  }

  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    updateDescription(action);
  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    if (targetPart != null && targetPart.getSite() != null) {
      shell = targetPart.getSite().getShell();
    }
    updateDescription(action);
  }

  /**
   * Takes elements that are projects or adapt to one, so a resource or other adaptable also
   * counts.
   */
  private IProject getSelectedProject() {
    IProject project = null;
    if (selection instanceof IStructuredSelection) {
      for (Object element : ((IStructuredSelection)selection).toArray()) {
        IProject p = null;
        if (element instanceof IProject) {
          p = (IProject)element;
        }
        else if (element instanceof IAdaptable) {
          p = ((IAdaptable)element).getAdapter(IProject.class);
        }
        if (p != null) {
          if (project != null) {
            // Any second element that resolves to a project gives null, even when both resolve to
            // the same project, so exactly one project must be selected.
            return null;
          }
          project = p;
        }
      }
    }
    return project;
  }

}
