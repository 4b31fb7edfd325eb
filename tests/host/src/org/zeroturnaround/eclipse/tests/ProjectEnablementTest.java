/*
 * Drives enabling and disabling of the plug-in on workspace projects and checks where rebel.xml
 * lands and what it contains. Most tests start from a Java project made by JavaProjects.create and
 * switch the plug-in on through the popup action or JRebelProject.updateJRebelEnablement. They
 * wait for background jobs with JavaProjects.waitForJobs before reading files, and delete the
 * project at the end. Settings stored through JRebelProject's properties (custom folder, relative
 * paths, the auto-generate switch) are set before enablement or before a build, so the generated
 * file shows their effect. File contents are read straight from disk as UTF-8 by the read helper.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.RebelXmlBuilder;
import org.zeroturnaround.eclipse.nature.ToggleJRebelNatureAction;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlGenerationTask;

/** The project popup action enables and disables a project; rebel.xml follows the project settings. */
class ProjectEnablementTest {

  @Test
  void popupActionEnablesAndDisablesAJavaProject() throws Exception {
    // A Java project with a single source class, Hello.
    IJavaProject java = JavaProjects.create("enable", "Hello", "public class Hello {}");
    IProject project = java.getProject();
    ToggleJRebelNatureAction toggle = new ToggleJRebelNatureAction();
    // An empty anonymous Action serves as the IAction the toggle updates; its text shows which way
    // the next run will switch.
    Action action = new Action() {
    };
    // The selection tells the toggle which project to act on and sets the label from the project's
    // current state: no nature yet, so the enable text.
    toggle.selectionChanged(action, new StructuredSelection(project));
    assertEquals("Enable JRebel", action.getText());

    toggle.run(action);
    // Enablement continues in background jobs, so the nature, the builder entry and rebel.xml are
    // checked only after those jobs finish.
    JavaProjects.waitForJobs();
    assertTrue(project.hasNature(JRebelProject.NATURE_ID));
    assertTrue(Arrays.stream(project.getDescription().getBuildSpec())
        .anyMatch(c -> RebelXmlBuilder.BUILDER_ID.equals(c.getBuilderName())));
    IFile rebelXml = ProjectHelper.getRebelXml(project);
    // With no custom folder set, rebel.xml is expected in the project's src folder.
    assertEquals(project.getFile("src/rebel.xml"), rebelXml);
    String xml = read(rebelXml);
    // Without the relative-paths setting, the filesystem location of the bin output folder is
    // written into the file.
    assertTrue(xml.contains(project.getFolder("bin").getLocation().toString()), xml);
    assertEquals("Disable JRebel", action.getText());

    // A second run on the same action switches back: nature gone, ProjectHelper no longer reports
    // the project, and no rebel.xml is found.
    toggle.run(action);
    JavaProjects.waitForJobs();
    assertFalse(project.hasNature(JRebelProject.NATURE_ID));
    assertFalse(ProjectHelper.isJRebelProject(project));
    assertNull(ProjectHelper.getRebelXml(project));
    assertEquals("Enable JRebel", action.getText());
    project.delete(true, null);
  }

  /** What the project property page saves: a custom folder for rebel.xml and relative paths. */
  @Test
  void rebelXmlGoesWhereThePropertyPageSettingsSay() throws Exception {
    IJavaProject java = JavaProjects.create("settings", "Hello", "public class Hello {}");
    IProject project = java.getProject();
    project.getFolder("conf").create(true, true, null);
    JRebelProject settings = new JRebelProject(project);
    settings.hasCustomXmlDirectory().set(project, true);
    // The spaces around the folder name are part of the check: rebel.xml is still expected at
    // conf/rebel.xml.
    settings.customXmlDirectoryPath().set(project, " conf ");
    settings.useRelativePaths().set(project, true);

    // The settings are stored before enablement, so the first generation already uses the custom
    // folder and relative paths.
    JRebelProject.updateJRebelEnablement(project, true, new NullProgressMonitor());
    JavaProjects.waitForJobs();
    IFile rebelXml = project.getFile("conf/rebel.xml");
    assertEquals(rebelXml, ProjectHelper.getRebelXml(project));
    String xml = read(rebelXml);
    // With relative paths the output folder is still named, but the project's absolute location
    // must not appear.
    assertTrue(xml.contains("bin") && !xml.contains(project.getLocation().toString()), xml);
    project.delete(true, null);
  }

  /** "Generate rebel.xml automatically" off keeps builds off rebel.xml; the property page's Apply still regenerates it. */
  @Test
  void buildsHonourTheAutoGenerateSwitchAndApplyRegenerates() throws Exception {
    IProject project = JavaProjects.create("autogen", "Hello", "public class Hello {}").getProject();
    JRebelProject.updateJRebelEnablement(project, true, new NullProgressMonitor());
    JavaProjects.waitForJobs();
    IFile rebelXml = ProjectHelper.getRebelXml(project);
    String generated = read(rebelXml);
    JRebelProject settings = new JRebelProject(project);
    // With auto-generation off, the relative-paths change must not reach rebel.xml through a clean
    // and a full build; the file must stay equal to the absolute-path version read above.
    settings.setAutoGenerateRebelXml(false);
    settings.useRelativePaths().set(project, true);
    project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    JavaProjects.waitForJobs();
    assertEquals(generated, read(rebelXml));

    settings.setAutoGenerateRebelXml(true);
    // This direct call mirrors the property page's Apply. The Listener ignores every callback, so
    // the result is judged only by the file on disk.
    RebelXmlGenerationTask.buildRebelXml(new EclipseIdeProject(project), new RebelXmlGenerationTask.Listener() {
      public void onSuccessRebelXml(boolean ide) {}
      public void onSuccessRemoteXml(boolean ide) {}
      public void onSuccess(boolean ide) {}
      public void onException(boolean ide, Exception e) {}
    }, true, false);
    JavaProjects.waitForJobs();
    String xml = read(rebelXml);
    // Now the relative-paths setting applies: bin is present and the absolute project location is
    // absent.
    assertTrue(xml.contains("bin") && !xml.contains(project.getLocation().toString()), xml);
    project.delete(true, null);
  }

  /** A plain (non-Java) EAR project keeps rebel.xml in its Maven EAR source folder. */
  @Test
  void nonJavaEarProjectGetsRebelXmlInItsEarSourceFolder() throws Exception {
    // A plain project with no Java nature, only the Maven EAR folder layout.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ear");
    project.create(null);
    project.open(null);
    IFolder folder = project.getFolder("src/main/application/APP-INF/classes");
    // IFolder.create needs an existing parent, so each ancestor is created in turn: i=1 makes src,
    // i=2 src/main, up to i=5 for the full five-segment path.
    for (int i = 1; i <= folder.getProjectRelativePath().segmentCount(); i++) {
      project.getFolder(folder.getProjectRelativePath().uptoSegment(i)).create(true, true, null);
    }
    // The lookup must pick APP-INF/classes rather than src or any other folder created on the way.
    assertEquals(folder, RebelXmlGenerator.forProject(project).findBestSourceFolderForRebelXml());
    project.delete(true, null);
  }

  /**
   * Reads through java.nio from the file's filesystem location rather than through the workspace
   * API.
   */
  private static String read(IFile file) throws Exception {
    return new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
  }
}
