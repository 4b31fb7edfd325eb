/*
 * Eclipse command handler whose execute ignores the event and calls the static
 * JRebelConfigCenter.openActivation.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ActivateJRebelHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    JRebelConfigCenter.openActivation();
    // Eclipse reserves the execute result, so handlers return null.
    return null;
  }
}
