/*
 * Supplies JDT with a RebelClasspathContainer for a project whose classpath refers to the
 * container path, registering it when JDT asks the initializer to resolve that path.
 */
package org.zeroturnaround.eclipse.jdt;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Binds the {@link RebelClasspathContainer#ID} container path to a {@link RebelClasspathContainer} of the project.
 */
public class RebelClasspathContainerInitializer extends ClasspathContainerInitializer {

  @Override
  public void initialize(IPath containerPath, IJavaProject project) throws CoreException {
    // Each call builds a new container for this one project and binds it under the same path it
    // was given; the null monitor means no progress is reported.
    JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project },
        new IClasspathContainer[] { new RebelClasspathContainer(project) }, null);
  }
}
