/*
 * Opens pages of the JRebel configuration center by executing Eclipse workbench commands through
 * the handler service. Each public method picks a command id and an optional payload, and openPage
 * wraps any non-null payload in an SWT Event so the command's handler can read it; failures while
 * executing are logged, not rethrown.
 */
package org.zeroturnaround.eclipse.preferences;

import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenario;

public class JRebelConfigCenterProxy {

  private static final Log log = Log.getInstance(JRebelConfigCenterProxy.class);

  private static final String COMMAND_ID = "org.zeroturnaround.eclipse.commands.configureJRebel";
  private static final String COMMAND_ID_OPEN_ADVANCED  = "org.zeroturnaround.eclipse.commands.configureJRebelAdvanced";
  /**
   * One startup command id serves three entry points, which differ only in the payload they pass.
   */
  private static final String COMMAND_ID_OPEN_STARTUP  = "org.zeroturnaround.eclipse.commands.configureJRebelStartup";
  private static final String COMMAND_ID_OPEN_PROJECTS  = "org.zeroturnaround.eclipse.commands.configureJRebelProjects";
  private static final String COMMAND_ID_OPEN_REMOTE_SERVERS  = "org.zeroturnaround.eclipse.commands.configureJRebelRemoteServers";


  public static void openConfigCenter() {
    openPage(COMMAND_ID, null);
  }

  public static void openConfigCenterAdvancedPage() {
    openPage(COMMAND_ID_OPEN_ADVANCED, null);
  }

  public static void openConfigCenterStartupPage() {
    openPage(COMMAND_ID_OPEN_STARTUP, null);
  }

  public static void openConfigCenterStartupPageWithRemote() {
    openPage(COMMAND_ID_OPEN_STARTUP, StartupScenario.REMOTE);
  }

  public static void openConfigCenterStartupPageWithCLI() {
    openPage(COMMAND_ID_OPEN_STARTUP, StartupScenario.CLI);
  }

  public static void openConfigCenterRemoteServersPage(boolean openDialogAutomatically) {
    // The boolean is autoboxed to a non-null Boolean, so this page always gets an event, even for
    // false.
    openPage(COMMAND_ID_OPEN_REMOTE_SERVERS, openDialogAutomatically);
  }

  public static void openConfigCenterProjectsPage() {
    openPage(COMMAND_ID_OPEN_PROJECTS, null);
  }

  /**
   * Executes the given command; non-null data is handed to the handler through the event.
   */
  private static void openPage(String commandId, Object data) {
    // This lookup sits outside the try, so a failure here reaches the caller instead of being
    // logged.
    IHandlerService handlerService = PlatformUI.getWorkbench().
        getService(IHandlerService.class);
    try {
      // Without data, executeCommand receives a null event.
      Event event = null;
      if (data != null) {
        event = new Event();
        event.data = data;
      }
      handlerService.executeCommand(commandId, event);
    } catch (Exception e1) {
      // Any exception from executing the command is logged and swallowed, so the caller gets no
      // sign that the page failed to open.
      log.error(e1);
    }
  }

}
