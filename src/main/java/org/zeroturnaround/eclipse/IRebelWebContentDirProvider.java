/*
 * Contract for contributions that resolve a web content directory path for a project.
 */
package org.zeroturnaround.eclipse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public interface IRebelWebContentDirProvider {
  public IPath getWebContentDir(IProject project);
}
