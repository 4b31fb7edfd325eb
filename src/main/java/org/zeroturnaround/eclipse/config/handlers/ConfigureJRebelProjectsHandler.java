/*
 * Eclipse command handler whose execute ignores the event and calls the static
 * JRebelConfigCenter.openProjects.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ConfigureJRebelProjectsHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    JRebelConfigCenter.openProjects();
    // Null is the value Eclipse expects from a handler's execute.
    return null;
  }
}
