/*
 * Logs a debug line and delegates to JRebelConfigCenter.open, which hides any current config view
 * and reopens the overview on the UI thread; the command result is always null.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Command handler to open the JRebel config center.
 */
public class ConfigureJRebelHandler extends AbstractHandler {

  public Object execute(ExecutionEvent event) throws ExecutionException {
    Log.getInstance(ConfigureJRebelHandler.class).debug("execute menu event");
    JRebelConfigCenter.open();

    return null;
  }
}
