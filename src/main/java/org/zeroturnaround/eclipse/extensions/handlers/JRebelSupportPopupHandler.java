/*
 * Command handler that, when its command runs, opens the JRebel support dialog over the active
 * workbench window's shell.
 */
package org.zeroturnaround.eclipse.extensions.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.zeroturnaround.eclipse.dialog.JRebelSupportDialog;

/**
 * Opens the JRebel support dialog.
 */
public class JRebelSupportPopupHandler extends AbstractHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // The active window's shell becomes the dialog's parent, so the dialog opens over that window.
    JRebelSupportDialog dialog = new JRebelSupportDialog(HandlerUtil.getActiveWorkbenchWindow(event).getShell());
    dialog.open();

    // The command produces no result value, so null is returned.
    return null;
  }
}
