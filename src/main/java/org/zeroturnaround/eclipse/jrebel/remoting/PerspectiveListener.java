/*
 * Perspective listener added to the active workbench window at startup. It ignores activations and
 * only trace-logs perspective changes with their change id.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.zeroturnaround.jrebel.client.logger.Log;

public class PerspectiveListener implements IPerspectiveListener {

  private static final Log log = Log.getInstance(PerspectiveListener.class);

  public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
  }

  public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
    log.trace("perspectiveChanged changeId={}, perspective={}", changeId, perspective);
  }

}
