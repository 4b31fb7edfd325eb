/*
 * Eclipse popup action that writes rebel.xml into a source folder of each selected project.
 * selectionChanged stores the selection and sets the menu label and enablement. run later builds
 * one RebelXmlGenerator per selected project and generates into whichever folder that generator
 * picks.
 */
package org.zeroturnaround.eclipse.actions;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.util.EclipseUtil;

public class GenerateRebelXmlInSourceFolderAction implements IObjectActionDelegate {

  /**
   * Set by selectionChanged, and run depends on it having been set.
   */
  private ISelection selection;

  @SuppressWarnings("unchecked")
  public void run(IAction action) {
    List<RebelXmlGenerator> generators = RebelXmlGenerator.forEachProjectInSelection(selection);

    for (RebelXmlGenerator generator : generators) {
      // Exceptions are logged per project, so one failure does not stop generation for the rest.
      try {
        generate(generator, generator.findBestSourceFolderForRebelXml());
      } catch (Exception e) {
        RebelLog.log(e);
      }
    }
  }

  /**
   * A null container means no suitable folder was found, so nothing is generated for that project.
   */
  public static void generate(RebelXmlGenerator generator, IContainer container) throws CoreException {
    if (container != null) {
      generator.generateIn(new RebelXmlGenerator.Input(container, false));
    }
  }

  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;

    if (selection instanceof IStructuredSelection) {
      IStructuredSelection sSelection = (IStructuredSelection) selection;
      // With several items the action is enabled without checking each project, and projects with
      // no folder are later skipped in generate.
      if (sSelection.size() > 1) {
        action.setText("Generate rebel.xml in selected projects");
        action.setEnabled(true);
        return;
      } else if (sSelection.size() == 1) {
        IProject project = RebelXmlGenerator.getProjectFromSelection(selection);
        // The label names a concrete folder only for an open project that yields a Java project
        // and a chosen folder.
        if (project != null && project.isOpen()) {
          try {
            IJavaProject javaProject = EclipseUtil.getJavaProject(project);
            if (javaProject != null) {
              RebelXmlGenerator gen = new RebelXmlGenerator(project, javaProject);
              IResource srcFolder = gen.findBestSourceFolderForRebelXml();
              if (srcFolder != null) {
                // A project root is shown by its name and any other folder by its project-relative
                // path, for example "src/main/resources".
                if (srcFolder instanceof IProject) {
                  action.setText("Generate rebel.xml in " + srcFolder.getName());
                } else {
                  action.setText("Generate rebel.xml in " + srcFolder.getProjectRelativePath());
                }
                action.setEnabled(true);
                return;
              }
            }
          } catch (CoreException e) {
            RebelPlugin.log(e);
          }
        }
      }
    }

    // Reached for empty or unstructured selections, closed or non-Java projects, no suitable
    // folder, or a CoreException.
    action.setText("Generate rebel.xml in source folder");
    action.setEnabled(false);
  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {}
}
