/*
 * Exposes JRebel plugin resources for one Java project as an Eclipse JDT classpath container of
 * application libraries. Each call to getClasspathEntries asks the plugin proxy afresh for that
 * project's resource paths and wraps each one as a library entry.
 */
package org.zeroturnaround.eclipse.jdt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.zeroturnaround.eclipse.plugins.RebelPluginProxy;

public class RebelClasspathContainer implements IClasspathContainer {

  public static final String    ID      = "org.zeroturnaround.eclipse.jdt.JREBEL_PLUGINS";

  private final RebelPluginProxy plugins = new RebelPluginProxy();
  private final IJavaProject     project;

  public RebelClasspathContainer(IJavaProject project) {
    this.project = project;
  }
  
  @Override
  public IClasspathEntry[] getClasspathEntries() {
    // Each list element is cast to String and parsed as a path, so the proxy must return path
    // strings.
    List resources = plugins.getPluginResources(project);
    List entries = new ArrayList();
    for (Iterator i = resources.iterator(); i.hasNext();) {
      String resource = (String) i.next();
      IPath path = new Path(resource);
      // Both nulls leave the library with no source attachment.
      IClasspathEntry entry = JavaCore.newLibraryEntry(path, null, null);
      entries.add(entry);
    }
    // An empty resource list yields an empty array.
    return (IClasspathEntry[]) entries.toArray(new IClasspathEntry[entries.size()]);
  }

  static public Path containerId() {
    return new Path(ID);
  }

  @Override
  public String getDescription() {
    return "JRebel Plugins";
  }

  @Override
  public int getKind() {
    return IClasspathContainer.K_APPLICATION;
  }

  @Override
  public IPath getPath() {
    // Matches containerId(), so both build the same container path from ID.
    return new Path(ID);
  }
}
