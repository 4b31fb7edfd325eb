/*
 * Contract for contributions that return string plugin resources for a Java project.
 */
package org.zeroturnaround.eclipse;

import org.eclipse.jdt.core.IJavaProject;

public interface IRebelPluginProvider {
  public String[] getPluginResources(IJavaProject javaProject);
}
