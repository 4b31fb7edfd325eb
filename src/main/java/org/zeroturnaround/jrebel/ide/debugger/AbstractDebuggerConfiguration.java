package org.zeroturnaround.jrebel.ide.debugger;

import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.debug.Ide;
import org.zeroturnaround.eclipse.debug.util.log.DILog;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Debugger integration settings common to the IDEs: the IDE tells whether its debugger logging is
 * on, and then the JDWP traffic of each debug session is logged beside the log file name.
 */
public abstract class AbstractDebuggerConfiguration extends Configuration {

  private static final Log log = Log.getInstance(AbstractDebuggerConfiguration.class);

  protected abstract boolean isIdeDebuggerLoggingEnabled();

  @NotNull
  protected abstract Ide getIde();

  /**
   * The JDWP log file, relative to the user's home folder of the agent; each session gets a numbered
   * copy of the name.
   */
  public String getLogFileName() {
    return "debugger-" + getIde().name().toLowerCase(Locale.ENGLISH) + ".jdwp";
  }

  @Override
  public VMConnectionController createConnectionController() {
    if (!isIdeDebuggerLoggingEnabled()) {
      return null;
    }
    DILog.Logger logger = new DILog.Logger() {
      public void dilogInfo(String text) {
        log.info(text);
      }

      public void dilogError(String text, Throwable error) {
        log.error(text, error);
      }
    };
    return new DILog(logger, new File(JRebelCommon.getUserHomeDir(), getLogFileName()), true);
  }
}
