/*
 * Opens a project's rebel.xml, found through ProjectHelper, in the workbench's default editor for
 * that file name, logging any failure instead of throwing it.
 */
package org.zeroturnaround.eclipse.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

public class OpenRebelXmlAction {

  /**
   * Opens the rebel.xml of the specified project. Displays the file using
   * the default editor registered for its file name.
   */
  public static void openRebelXml(IProject project) {
    IFile rebelXmlFile = ProjectHelper.getRebelXml(project);
    // When the project has no rebel.xml, nothing opens and nothing is logged.
    if (rebelXmlFile != null) {
      try {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // The lookup uses only the file name, so the editor is chosen the same way as for any file
        // named rebel.xml.
        IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(rebelXmlFile.getName());
        page.openEditor(new FileEditorInput(rebelXmlFile), desc.getId(), true);
      } catch (Exception e) {
        // Every exception thrown above is handled here, so the caller is never told whether the
        // editor opened.
        RebelLog.log(e);
      }
    }
  }

}
