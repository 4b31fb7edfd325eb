/*
 * Contract for supplying a project's extra classpath and web entries, and for claiming its default
 * classpath entries.
 */
package org.zeroturnaround.eclipse.actions.extension;

import java.util.List;

import org.eclipse.core.resources.IProject;

public interface IRebelXmlContributor {

  List<RebelClasspathEntry> getClasspathEntries(IProject project);

  List<RebelWebEntry> getWebPathEntries(IProject project);

  boolean isHandlingDefaultClassPathEntries(IProject project);
}
