/*
 * Passes licensing status changes to the ActivationState singleton on the SWT UI thread through
 * asyncExec, so callers on any thread return without waiting. update() asks the state to recompute
 * its own status, while the Watcher listener path pushes the status it received.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.jrebel.remoting.extensions.sourceproviders.ActivationState;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public final class ActivationStateUpdater implements Watcher.Listener {

  public static void update() {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        ActivationState.getInstance().updateStatus();
      }
    });
  }

  /**
   * The lock covers only the posting of the runnable; the status is set later on the UI thread.
   */
  private static synchronized void update(final LicensingStatus status) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        ActivationState.getInstance().setStatus(status);
      }
    });
  }

  public void licenseStatusChanged(LicensingStatus newStatus) {
    update(newStatus);
  }

}
