/*
 * Tests how the plug-in turns JRebel on by itself for new Java application launch configurations
 * and for projects, publishes a project's root as a path variable once the project is opened, and
 * resolves its classpath container. Each test builds a uniquely named project through
 * JavaProjects, uses LaunchWithAgentTest.newConfig where it needs a launch configuration, waits
 * for the plug-in's jobs with JavaProjects.waitForJobs and deletes the project on success.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.jdt.RebelClasspathContainer;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.enable.AutoEnableNatureTask;
import org.zeroturnaround.eclipse.util.EclipseUtil;

/**
 * Auto-enabling launch configurations and projects, the project path variables and the
 * plug-ins classpath container. Runs before the other classes (by class name) so that the launch configuration
 * auto-enable setting is read after it is set here.
 */
class AutoEnableTest {

  @BeforeAll
  static void turnOnLaunchConfigurationAutoEnable() {
    // The property is set once for the whole class and is not cleared here, so it stays set for
    // every test class that runs after this one in the same VM.
    System.setProperty("rebel.ide.autoenable_run_config", "true");
  }

  @Test
  void newJavaApplicationConfigurationGetsTheAgent() throws Exception {
    IProject project = JavaProjects.create("autolaunch", "Main", "public class Main { public static void main(String[] a) {} }")
        .getProject();
    // Saving is what the auto-enable reacts to; the wait lets any job started by the save finish
    // before the attribute is read back.
    ILaunchConfiguration config = LaunchWithAgentTest.newConfig(project).doSave();
    JavaProjects.waitForJobs();
    // Only the prefix of the variable reference is matched, so the check passes whatever follows
    // the variable name inside the braces.
    assertTrue(config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "").contains("${jrebel_args"));
    project.delete(true, null);
  }

  @Test
  void autoEnableTaskEnablesAStandaloneProjectOnce() throws Exception {
    IProject project = JavaProjects.create("autoproject", "Hello", "public class Hello {}").getProject();
    // The task covers just this one project.
    AutoEnableNatureTask task = new AutoEnableNatureTask(AutoEnableNatureTask.ConvertSource.LISTENER,
        EclipseUtil.toIdeModules(List.of(project)));
    task.createJob().schedule();
    JavaProjects.waitForJobs();
    // Exactly one module must be enabled, the project itself.
    assertEquals(1, task.getModulesEnabled().size());
    assertTrue(project.hasNature(JRebelProject.NATURE_ID));
    assertTrue(ProjectHelper.getRebelXml(project).exists());

    // Switching JRebel off, then running a fresh task over the same project, checks that the
    // earlier enabling is remembered beyond the first task object: the second task must enable
    // nothing.
    JRebelProject.updateJRebelEnablement(project, false, new org.eclipse.core.runtime.NullProgressMonitor());
    AutoEnableNatureTask again = new AutoEnableNatureTask(AutoEnableNatureTask.ConvertSource.LISTENER,
        EclipseUtil.toIdeModules(List.of(project)));
    again.createJob().schedule();
    JavaProjects.waitForJobs();
    assertTrue(again.getModulesEnabled().isEmpty(), "a project enabled once is not enabled again");
    project.delete(true, null);
  }

  @Test
  void openedProjectPublishesItsRebelXmlRootVariable() throws Exception {
    List<IStatus> errors = new ArrayList<>();
    // Only ERROR statuses logged by the plug-in are collected; the listener is registered before
    // the project exists, so errors from creating, closing and reopening it are all caught.
    ILogListener listener = (status, plugin) -> {
      if ("org.zeroturnaround.eclipse".equals(status.getPlugin()) && status.getSeverity() == IStatus.ERROR) errors.add(status);
    };
    Platform.addLogListener(listener);
    IProject project = JavaProjects.create("paths", "Hello", "public class Hello {}").getProject();
    // The nanoTime suffix makes the property key unique, so a key left by an earlier test or run
    // cannot satisfy the assertion.
    String id = "paths" + System.nanoTime();
    JavaProjects.write(project.getFile("src/rebel.xml"), "<application><classpath><dir name=\"${" + id
        + ".root}/bin\"/></classpath></application>");
    // Closing and reopening the project is what makes the plug-in read its rebel.xml and publish
    // the variable.
    project.close(null);
    project.open(null);
    JavaProjects.waitForJobs();
    // The extra half second gives the handling of the open time beyond the jobs that waitForJobs
    // sees.
    Thread.sleep(500);
    // Removed before the assertions, so a failing assertion does not leave the listener
    // registered.
    Platform.removeLogListener(listener);
    assertTrue(JRebelConfiguration.getDefault().getCustomProperties().stream().anyMatch(
        p -> p.getKey().equals(id + ".root") && p.getValue().equals(project.getLocation().toFile().getAbsolutePath())));
    // Comparing with an empty list puts any collected statuses into the failure message.
    assertEquals(List.of(), errors, "a project added closed is left alone until it is opened");
    project.delete(true, null);
  }

  @Test
  void pluginsClasspathContainerResolvesToTheContributedJars() throws Exception {
    IJavaProject java = JavaProjects.create("container", "Hello", "public class Hello {}");
    IPath path = new Path(RebelClasspathContainer.ID);
    List<IClasspathEntry> classpath = new ArrayList<>(Arrays.asList(java.getRawClasspath()));
    // The container is added to the raw classpath alongside the source folder and the JRE entries.
    classpath.add(JavaCore.newContainerEntry(path));
    java.setRawClasspath(classpath.toArray(new IClasspathEntry[0]), null);
    IClasspathEntry[] entries = JavaCore.getClasspathContainer(path, java).getClasspathEntries();
    // The container must contribute exactly one jar, the JUnit console standalone jar.
    assertEquals(1, entries.length);
    assertTrue(entries[0].getPath().toString().endsWith("junit-platform-console-standalone.jar"), entries[0].getPath().toString());
    assertTrue(Arrays.stream(java.getResolvedClasspath(false)).anyMatch(e -> e.getPath().equals(entries[0].getPath())));
    // Depth 2 is IResource.DEPTH_INFINITE and severity 2 is IMarker.SEVERITY_ERROR, so this
    // asserts that there are no error markers anywhere in the project.
    assertFalse(java.getProject().findMaxProblemSeverity(null, true, 2) >= 2);
    java.getProject().delete(true, null);
  }
}
