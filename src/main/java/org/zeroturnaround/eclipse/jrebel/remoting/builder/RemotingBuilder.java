/*
 * Registers an incremental project builder under a fixed ID; its build step does no work.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RemotingBuilder extends IncrementalProjectBuilder {

  public static final String BUILDER_ID = "org.zeroturnaround.eclipse.remoting.remotingBuilder";

  /**
   * Eclipse calls this on each build of a project carrying this builder, and the body does
   * nothing.
   */
  protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
    // A null result tells Eclipse that this builder wants change deltas from no other projects on
    // later builds.
    return null; // we do not process other projects
  }

}
