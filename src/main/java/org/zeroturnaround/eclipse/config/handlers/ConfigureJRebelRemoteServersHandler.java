/*
 * Opens the config center on its remote servers page. The trigger's data may carry a Boolean
 * saying whether the page should open its dialog automatically; any other data, or none, means
 * false.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;

public class ConfigureJRebelRemoteServersHandler extends AbstractHandler {

  public Object execute(ExecutionEvent event) throws ExecutionException {
    boolean openDialogAutomatically = false;

    // A null event, or a trigger that is not an SWT Event, keeps the default of false.
    if (event != null && event.getTrigger() instanceof Event) {
      Event trigger = (Event) event.getTrigger();
      if (trigger.data instanceof Boolean) {
        Boolean booleanData = (Boolean) trigger.data;
        openDialogAutomatically = booleanData.booleanValue();
      }
    }

    JRebelConfigCenter.openRemoteServers(openDialogAutomatically);

    return null;
  }
}
