package org.zeroturnaround.eclipse.actions.extension;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * This event configures webapps with /WEB-INF in a subfolder. The folder containing WEB-INF is used as the web root
 * for JRebel.
 */
public class WebInfParentHack implements IRebelXmlContributor {

  private static final Log log = Log.getInstance(WebInfParentHack.class);

  private static final String WEB_INF = "WEB-INF";

  /**
   * This function return a list of Web entries. If there's a subfolder with WEB-INF folder inside it then that folder is pointed to in
   * the rebel.xml so that JRebel could manage the contents of it correctly.
   */
  @Override
  public List<RebelWebEntry> getWebPathEntries(IProject project) {

    // A one-element array lets the anonymous visitor store its result, because a plain local it
    // captures cannot be reassigned.
    final IContainer[] folders = new IContainer[1];

    try {
      // Not quite correct: does not check for the existence of deployment descriptor - typically web.xml
      project.accept(new IResourceVisitor() {

        private boolean found = false;

        @Override
        public boolean visit(IResource resource) throws CoreException {
          // Returning false only stops descent below this resource, so sibling subtrees are still
          // visited. The flag makes the first WEB-INF found win.
          if (found) {
            return false;
          }

          if (resource instanceof IContainer) {
            if (WEB_INF.equals(resource.getName())) {
              folders[0] = resource.getParent();
              found = true;
              // Do not descend into WEB-INF itself.
              return false;
            }
          }
          return true;
        }
      });

      if (folders[0] != null) {
        IContainer webFolder = folders[0];
        // The folder holding WEB-INF becomes the web root at context path "/". This may be the
        // project itself.
        RebelWebEntry webEntry = new RebelWebEntry(webFolder.getLocation()).contextPath("/");
        return Collections.singletonList(webEntry);
      }
    } catch (CoreException e) {
      // fail gracefully: log and contribute no web entries
      log.error(e);
    }

    return Collections.emptyList();
  }

  @Override
  public List<RebelClasspathEntry> getClasspathEntries(IProject project) {
    return Collections.emptyList();
  }

  @Override
  public boolean isHandlingDefaultClassPathEntries(IProject project) {
    return false;
  }
}
