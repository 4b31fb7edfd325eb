/*
 * Sends every log message to the RemotingConsole singleton first, then to the base Logger, so
 * output appears in both places.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;

import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;

/**
 * Logger that logs messages to the "Remoting" console.
 */
public class RemotingLogger extends Logger {

  @Override
  public void info(String msg) {
    RemotingConsole.getInstance().info(msg);
    super.info(msg);
  }

  @Override
  public void debug(String msg) {
    RemotingConsole.getInstance().debug(msg);
    super.debug(msg);
  }

  /**
   * On the console, warnings go through its error method and look like errors there, while the
   * base logger still records them as warnings.
   */
  @Override
  public void warn(String msg) {
    RemotingConsole.getInstance().error(msg);
    super.warn(msg);
  }

  @Override
  public void error(String msg) {
    RemotingConsole.getInstance().error(msg);
    super.error(msg);
  }

  @Override
  public void error(Throwable t) {
    // String.valueOf gives the throwable's toString as the console message, or "null" if t is
    // null.
    RemotingConsole.getInstance().error(String.valueOf(t), t);
    super.error(t);
  }

  @Override
  public void error(String msg, Throwable t) {
    RemotingConsole.getInstance().error(msg, t);
    super.error(msg, t);
  }
}
