/*
 * Eclipse command handler whose execute ignores the event and calls the static
 * JRebelConfigCenter.openAdvanced.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ConfigureJRebelAdvancedHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    JRebelConfigCenter.openAdvanced();
    // The execute result is reserved by the Eclipse command framework, hence null.
    return null;
  }
}
