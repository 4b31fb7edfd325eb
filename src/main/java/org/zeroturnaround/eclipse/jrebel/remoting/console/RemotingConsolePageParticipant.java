/*
 * Adds JRebel controls to a console page when Eclipse shows that console. The toolbar gets a close
 * button in the launch group and a debug-output toggle ahead of the output group. It also gets
 * show-on-output and show-on-error actions after that group. The menu gets an item that opens the
 * JRebel configuration. Eclipse calls init first, and dispose relies on this to release the
 * actions.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.part.IPageBookViewPage;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;

@SuppressWarnings("restriction")
public class RemotingConsolePageParticipant implements IConsolePageParticipant {

  private RemotingDebugOutputAction debugOutputAction;
  private CloseConsoleAction closeAction;
  private ShowOnOutputAction showOnOutputAction;
  private ShowOnErrorAction showOnErrorAction;
  
  /**
   * The actions are created before the toolbar is configured because the toolbar adds them by
   * reference.
   */
  public void init(IPageBookViewPage page, IConsole console) {
    closeAction = new CloseConsoleAction(console);
    debugOutputAction = new RemotingDebugOutputAction();
    showOnOutputAction = new ShowOnOutputAction();
    showOnErrorAction = new ShowOnErrorAction();
    
    IActionBars actionBars = page.getSite().getActionBars();
    configureToolBar(actionBars.getToolBarManager());
    configureMenu(actionBars.getMenuManager());
  }

  private void configureToolBar(IToolBarManager mgr) {
    mgr.appendToGroup(IConsoleConstants.LAUNCH_GROUP, closeAction);
    // prependToGroup puts the debug toggle ahead of any actions already in the output group, while
    // the two show actions are appended after them.
    mgr.prependToGroup(IConsoleConstants.OUTPUT_GROUP, debugOutputAction);
    mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, showOnOutputAction);
    mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, showOnErrorAction);
  }

  private void configureMenu(IMenuManager mgr) {
    // The ampersand makes C the menu mnemonic.
    mgr.add(new Action("Open JRebel &Configuration") {
      public void run() {
        JRebelConfigCenterProxy.openConfigCenter();
      }
    });
  }

  /**
   * If this runs before init, the fields are still null and it throws a NullPointerException.
   */
  public void dispose() {
    debugOutputAction.dispose();
    showOnOutputAction.dispose();
    showOnErrorAction.dispose();
  }

  public void activated() {}

  public void deactivated() {}
  
  /**
   * Returns null, so this participant offers no adapters of any type.
   */
  public Object getAdapter(Class adapter) {
    return null;
  }

}
