/*
 * Opens the config center on its startup page, passing along a StartupScenario when the triggering
 * SWT event carries one in its data field.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenario;

public class ConfigureJRebelStartupHandler extends AbstractHandler {

  public Object execute(ExecutionEvent event) throws ExecutionException {
    StartupScenario scenario = null;

    // With no event, a non-Event trigger or data of another type, the scenario stays null and the
    // page opens without one.
    if (event != null && event.getTrigger() instanceof Event) {
      Event trigger = (Event) event.getTrigger();
      if (trigger.data instanceof StartupScenario) {
          scenario = (StartupScenario) trigger.data;
      }
    }

    JRebelConfigCenter.openStartup(scenario);

    return null;
  }
}
