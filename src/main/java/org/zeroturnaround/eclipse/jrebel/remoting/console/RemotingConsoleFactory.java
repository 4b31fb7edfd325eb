/*
 * Opens the remoting console from the Console view, reusing any remoting console the console
 * manager already holds and adding a new one only when none is found.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

/**
 * Opens the remoting console from the Console view; there is at most one.
 */
public class RemotingConsoleFactory implements IConsoleFactory {

  @Override
  public void openConsole() {
    findOrCreateConsole().activate();
  }

  /**
   * Synchronized so two concurrent callers of this method cannot both miss and each register a
   * console.
   */
  public static synchronized RemotingConsoleImpl findOrCreateConsole() {
    IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
    for (IConsole console : manager.getConsoles()) {
      if (console instanceof RemotingConsoleImpl) {
        return (RemotingConsoleImpl) console;
      }
    }
    RemotingConsoleImpl console = new RemotingConsoleImpl();
    manager.addConsoles(new IConsole[] {console});
    return console;
  }
}
