/*
 * Searches a resource tree for a file with an exact name, or a folder whose full path ends with
 * given text, skipping resources whose names are excluded. It is meant to be passed to
 * IResource.accept. Once a match is found, every later visit returns false, so no further children
 * are entered. Sibling resources are still visited, though, and a later match replaces the earlier
 * one.
 */
package org.zeroturnaround.eclipse.nature;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.jrebel.client.logger.Log;

public class MyResourceVisitor implements IResourceVisitor {
  private static final Log log = Log.getInstance(MyResourceVisitor.class);
  private final String filename;
  private final String foldername;
  private List<String> excludes = null;
  private IResource found;
  private boolean hasLoggedResult;

  public MyResourceVisitor(String filename, String foldername) {
    this(filename, foldername, null);
  }

  public MyResourceVisitor(String filename, String foldername, List<String> excludes) {
    this.filename = filename;
    this.foldername = foldername;
    this.excludes = excludes;
    hasLoggedResult = false;

    log.debug("Created visitor for " + getMode());
  }

  public boolean visit(IResource resource) throws CoreException {

    // Excludes are compared against the bare resource name. Returning false skips that resource's
    // whole subtree.
    if (excludes != null && resource != null && excludes.contains(resource.getName())) {
      log.debug("skipping " + resource.getName());
      return false;
    }

    // Files are tested by exact name. Any other resource falls to the folder test, which compares
    // plain text against the full workspace path. For example, /proj/WebContent/WEB-INF ends with
    // "WEB-INF".
    if (filename != null && (resource instanceof IFile)) {
      IFile file = (IFile) resource;
      if (filename.equals(file.getName())) {
        found = file;
      }
    } else if (foldername != null && (resource instanceof IFolder)) {
      IFolder folder = (IFolder) resource;
      if (folder.getFullPath().toString().endsWith(foldername)) {
        found = folder;
      }
    }
    // Keeps descending only while nothing has been found.
    if (found == null) {
      return true;
    }
    return false;
  }

  /**
   * Casts without checking, so it throws ClassCastException if a folder was found. The result is
   * logged once, and that flag is shared with getFoundFolder.
   */
  public IFile getFoundFile() {
    if (found != null && !hasLoggedResult) {
      log.debug("getFoundFile() " + found);
      hasLoggedResult = true;
    }
    return (IFile) found;
  }

  public IFolder getFoundFolder() {
    if (found != null && !hasLoggedResult) {
      log.debug("getFoundFolder() " + found);
      hasLoggedResult = true;
    }
    return (IFolder) found;
  }

  /**
   * Used only in the constructor's debug message.
   */
  private String getMode() {
    if (filename != null) {
      return "filename: " + filename;
    } else if (foldername != null) {
      return "foldername: " + foldername;
    } else {
      return "unknown";
    }
  }
}
