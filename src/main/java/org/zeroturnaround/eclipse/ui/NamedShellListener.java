/*
 * Logs each SWT shell lifecycle event at trace level: activation, deactivation, closing,
 * iconifying and deiconifying. It does nothing else, so attaching it to a shell only records its
 * window state changes.
 */
package org.zeroturnaround.eclipse.ui;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.zeroturnaround.jrebel.client.logger.Log;

public class NamedShellListener implements ShellListener {

  private final Log log = Log.getInstance(NamedShellListener.class);

  @Override
  public void shellActivated(ShellEvent e) {
    log.trace("shellActivated()");
  }

  @Override
  public void shellClosed(ShellEvent e) {
    log.trace("shellClosed()");
  }

  @Override
  public void shellDeactivated(ShellEvent e) {
    log.trace("shellDeactivated()");
  }

  @Override
  public void shellDeiconified(ShellEvent e) {
    log.trace("shellDeiconified()");
  }

  @Override
  public void shellIconified(ShellEvent e) {
    log.trace("shellIconified()");
  }
}
