/*
 * Backs a checkable context-menu action that turns automatic rebel.xml generation on or off for a
 * single selected project. The workbench calls selectionChanged whenever the selection changes; it
 * stores the selection and enables and checks the action from the project's current setting. The
 * action is left enabled only when exactly one project resolves from the selection and its JRebel
 * project exists and is not disabled. run then reads the same stored selection and flips the
 * setting on that project.
 */
package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.RebelLog;

public class ToggleAutoGenerateRebelXmlAction implements IObjectActionDelegate {

  // --------------------------------------------------------------------------
  // Private static members
  // --------------------------------------------------------------------------

  private static RebelLog log = RebelLog.getInstance(ToggleAutoGenerateRebelXmlAction.class);

  // --------------------------------------------------------------------------
  // Private members
  // --------------------------------------------------------------------------

  private ISelection selection;

  // --------------------------------------------------------------------------
  // Public methods
  // --------------------------------------------------------------------------
  public void run(IAction action) {
    // Re-resolves the project from the selection stored by selectionChanged, so a selection of
    // several projects does nothing.
    IProject project = getSelectedProject();
    if (project != null) {
      toggleOption(project);
    }
  }

  public void selectionChanged(IAction action, ISelection selection) {
    // Stored first because getSelectedProject reads this field rather than taking a parameter.
    this.selection = selection;
    IProject project = getSelectedProject();
    if (project != null) {
      try {
        JRebelProject rebelProject = ProjectHelper.getJRebelProject(project);
        // A missing or disabled JRebel project falls through to the disabled, unchecked state
        // below.
        if (rebelProject != null && !rebelProject.isJRebelDisabled()) {
          action.setChecked(rebelProject.isAutoGenerateRebelXml());
          action.setEnabled(true);
          return;
        }
      } catch (CoreException e) {
        log.error(e);
      }
    }

    // Reached with no single project, a missing or disabled JRebel project, or a lookup error, so
    // a stale checked state never stays visible.
    action.setChecked(false);
    action.setEnabled(false);
  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {

  }

  // --------------------------------------------------------------------------
  // Private methods
  // --------------------------------------------------------------------------

  private void toggleOption(IProject project) {
    try {
      JRebelProject rebelProject = ProjectHelper.getJRebelProject(project);
      // Reads the current flag and writes its opposite, so each run inverts the setting once.
      rebelProject.setAutoGenerateRebelXml(!rebelProject.isAutoGenerateRebelXml());
    } catch (CoreException e) {
      log.error(e);
    }
  }

  private IProject getSelectedProject() {
    IProject project = null;

    // Any other selection type yields null, which disables the action.
    if (selection instanceof IStructuredSelection) {
      for (Object element : ((IStructuredSelection) selection).toArray()) {
        IProject p = null;
        if (element instanceof IProject) {
          p = (IProject) element;
        } else if (element instanceof IAdaptable) {
          // Elements that are not projects, such as tree entries wrapping one, are resolved
          // through their adapter to a project.
          p = ((IAdaptable) element).getAdapter(IProject.class);
        }

        if (p != null) {
          // A second element that resolves to a project, even the same one, makes the whole
          // selection count as no project.
          if (project != null)
            return null; // more than one selected
          project = p;
        }
      }
    }

    return project;
  }
}
