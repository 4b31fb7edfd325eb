package org.zeroturnaround.eclipse.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/** Java projects made in the test workspace: src/ built into bin/. */
final class JavaProjects {

  private JavaProjects() {
  }

  /** A built Java project whose src/ holds the given (default package) classes, as name, source, name, source... */
  static IJavaProject create(String name, String... classes) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name + "-" + System.nanoTime());
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[] { JavaCore.NATURE_ID });
    project.setDescription(description, null);
    IFolder src = project.getFolder("src");
    src.create(true, true, null);
    IJavaProject java = JavaCore.create(project);
    java.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
        JavaRuntime.getDefaultJREContainerEntry() }, project.getFolder("bin").getFullPath(), null);
    for (int i = 0; i < classes.length; i += 2) {
      write(src.getFile(classes[i] + ".java"), classes[i + 1]);
    }
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    return java;
  }

  static void write(IFile file, String text) throws Exception {
    ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    if (file.exists()) {
      file.setContents(in, true, false, null);
    } else {
      file.create(in, true, null);
    }
  }

  /** Waits until no job runs or waits (the plug-in's builds and tasks run as jobs), 30 s at most. */
  static void waitForJobs() throws InterruptedException {
    for (int i = 0; i < 300 && !Job.getJobManager().isIdle(); i++) {
      Thread.sleep(100);
    }
    // An auto-build still sleeping before it starts does not keep the job manager busy.
    Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
  }
}
