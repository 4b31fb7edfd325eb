/*
 * Holds one classpath location with optional include and exclude patterns; the path is fixed at
 * construction, while the patterns are set through chained calls that return the same instance.
 */
package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;

public class RebelClasspathEntry {

  String includes;
  String excludes;
  IPath path;

  public RebelClasspathEntry(IPath path) {
    this.path = path;
  }

  public String getIncludes() {
    return includes;
  }

  public RebelClasspathEntry includes(String includesPattern) {
    this.includes = includesPattern;
    return this;
  }

  public String getExcludes() {
    return excludes;
  }

  public RebelClasspathEntry excludes(String excludesPattern) {
    this.excludes = excludesPattern;
    return this;
  }

  public IPath getPath() {
    return path;
  }


}
