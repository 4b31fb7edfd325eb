package org.zeroturnaround.eclipse.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

/**
 * Action for open JRebel-specific project properties dialog.
 */
public class OpenJRebelProjectPropertiesAction implements IObjectActionDelegate {

  private ISelection selection;

  /**
   * The shell this delegate is being run from the context of.
   */
  private Shell shell;

  private final Runnable propertyDialogOnSaveAction;

  private final Runnable propertyDialogOnCancelAction;

  /**
   * Simply launches the project JRebel property page dialog.
   */
  public OpenJRebelProjectPropertiesAction() {
    // With both callbacks null the dialog still opens, but nothing runs after it closes.
    this(null, null);
  }

  /**
   * Allows to run custom action on Save or on Cancel in the properties dialog
   */
  public OpenJRebelProjectPropertiesAction(Runnable propertyDialogOnSaveAction, Runnable propertyDialogOnCancelAction) {
    this.propertyDialogOnSaveAction = propertyDialogOnSaveAction;
    this.propertyDialogOnCancelAction = propertyDialogOnCancelAction;
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action) {
    IProject project = getProject();
    if(project != null) {
      // Refreshes the enabled state only; it does not stop the dialog from opening here.
      updateAction(action);
      final PreferenceDialog preferenceDialog = PreferencesUtil.createPropertyDialogOn(shell, project, "org.zeroturnaround.eclipse.properties.jrebelPropertiesPage", null, null);
      //Note: it blocks execution till dialog closes
      int ret = preferenceDialog.open();
      // Only OK and CANCEL trigger a callback; any other return code runs neither.
      if (ret == Dialog.OK && propertyDialogOnSaveAction != null) {
        propertyDialogOnSaveAction.run();
      }
      if (ret == Dialog.CANCEL && propertyDialogOnCancelAction != null) {
        propertyDialogOnCancelAction.run();
      }
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
    updateAction(action);
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    // Keeps the previous shell when the new part or its site is null, so the shell may still be
    // null.
    if(targetPart != null && targetPart.getSite() != null) {
      shell = targetPart.getSite().getShell();
    }
    updateAction(action);
  }

  /**
   * Enables the action only for a single selection that resolves to a JRebel project.
   */
  private void updateAction(IAction action) {
    // More than one selected element always disables the action, even if every element is a JRebel
    // project.
    if(selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() > 1) {
      action.setEnabled(false);
      return;
    }

    IProject project = getProject();
    if(project != null && ProjectHelper.isJRebelProject(project)) {
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }
  }

  /**
   * Resolves the {@link IProject} from the current {@link #selection}.
   * @return {@link IProject}, or null if resolution fails.
   */
  public IProject getProject() {
    return RebelXmlGenerator.getProjectFromSelection(selection);
  }

}
