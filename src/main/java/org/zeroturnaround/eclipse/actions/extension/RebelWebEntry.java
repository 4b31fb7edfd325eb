/*
 * Describes one web resource location with an optional context path and include and exclude
 * patterns. The path is fixed in the constructor; the other fields start null and are set by
 * chainable setters that return this.
 */
package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;

public class RebelWebEntry {

  String contextPath;
  IPath path;
  String includes;
  String excludes;

  public RebelWebEntry(IPath path) {
    this.path = path;
  }

  public IPath getPath() {
    return path;
  }

  public String getContextPath() {
    return contextPath;
  }

  public RebelWebEntry contextPath(String contextPath) {
    this.contextPath = contextPath;
    return this;
  }

  public String getIncludes() {
    return includes;
  }

  public RebelWebEntry includes(String includesPattern) {
    this.includes = includesPattern;
    return this;
  }

  public String getExcludes() {
    return excludes;
  }

  public RebelWebEntry excludes(String excludesPattern) {
    this.excludes = excludesPattern;
    return this;
  }

}
