/*
 * Keeps JRebel settings of launch configurations current when a configuration changes, is created
 * or is launched. When a launch is added, launchAdded logs the configuration's attributes, applies
 * the lazy-enable attribute and, if the "jrebelPreLaunchCheck" preference is on, runs the
 * pre-launch check that may ask the user. It then calls launchConfigurationChanged, which has the
 * provider adaptor update the configuration. A per-thread flag makes a nested
 * launchConfigurationChanged call on the same thread return at once. Newly added configurations
 * are passed to AutoEnableLaunchConfigurationTask.
 */
package org.zeroturnaround.eclipse.launch;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launch.enable.AutoEnableLaunchConfigurationTask;
import org.zeroturnaround.eclipse.launch.ui.PreLaunchCheckDialog;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.LaunchConfigLaunchables;
import org.zeroturnaround.eclipse.launching.launchconfig.RebelLaunchConfigProviders;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.JRebelMissingInLaunchNotification;

/**
 * Updates the JRebel settings of launch configurations when they change or are launched.
 */
public final class RebelArgsFixingLaunchListener implements ILaunchListener, ILaunchConfigurationListener {

  /**
   * Per-thread re-entry guard, initially false, set to true only while launchConfigurationChanged
   * is doing its update on that thread.
   */
  private final static ThreadLocal<Boolean> RECURSION = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };
  private final static Log log = Log.getInstance(RebelArgsFixingLaunchListener.class);
  
  // When set on a launch configuration, JRebel is enabled for it on its next launch.
  public static final String ATTR_LAZY_ENABLE_JREBEL = "org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL";

  public void launchConfigurationChanged(ILaunchConfiguration configuration) {
    log.trace("launchConfigurationChanged. config: " + configuration + " hash=" + configuration.hashCode());
    if (!JRebel.isConfigured()) {
      return;
    }
    // True here means an outer launchConfigurationChanged call on this thread is still running, so
    // a change event raised during its update returns without recursing.
    boolean recursiveCall = RECURSION.get();
    if (recursiveCall) {
      return;
    }
    try {
      RECURSION.set(Boolean.TRUE);
      // The adaptor is built from the configuration and its current attribute map; a null adaptor
      // leaves the configuration untouched.
      IRebelLaunchConfig adaptor = RebelLaunchConfigProviders.createRebelLaunchConfig(configuration, configuration.getAttributes());
      if (adaptor != null) {
        adaptor.updateIfNecessary(configuration);
      }
    } catch (CoreException e) {
      log.error(e);
    } finally {
      // recursiveCall is false in every path that reaches the try, so the value is removed and the
      // next top-level call on this thread starts from the initial false.
      if (!recursiveCall) {
        RECURSION.remove();
      }      
    }
  }

  public void launchAdded(final ILaunch launch) {
    log.trace("launchAdded");
    final ILaunchConfiguration configuration = launch.getLaunchConfiguration();

    // Launches without a configuration, and launches for which the providers say JRebel should be
    // disabled, get no processing at all.
    if (configuration != null && !RebelLaunchConfigProviders.shouldDisableJRebel(launch)) {
      logLaunchConfigurationData(configuration);
      // Lazy enabling runs before the pre-launch check, so a configuration flagged for it already
      // has JRebel enabled when the check calls isJRebelEnabled.
      lazilyEnableJRebel(configuration);
      if (RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebelPreLaunchCheck")) {
        preLaunchJRebelEnablementCheck(configuration);
      }
      // Runs last so the adaptor update sees any enabling done by the lazy flag or the dialog
      // above.
      launchConfigurationChanged(configuration);
    }
  }

  @SuppressWarnings("rawtypes")
  private void logLaunchConfigurationData(ILaunchConfiguration configuration) {
    log.trace("ILaunchConfiguration parameters for " + configuration);
    if (configuration == null) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    try {
      // If reading the attributes throws, the builder keeps whatever entries were appended so far,
      // possibly none, and that is what gets logged.
      Map attrs = configuration.getAttributes();
      Set keys = attrs.keySet();
      Iterator i = keys.iterator();
      Object key = null;
      while (i.hasNext()) {
        key = i.next();
        sb.append(new StringBuilder("\nentry: ").append(key).append("=").append(attrs.get(key)).toString());
      }
    } catch (CoreException e) {
      // ignore
    }
    log.trace(sb.toString());    
  }


  private void lazilyEnableJRebel(ILaunchConfiguration configuration) {
    try {
      // A missing attribute reads as false. The attribute is only read here and is left on the
      // configuration.
      if (configuration.getAttribute(ATTR_LAZY_ENABLE_JREBEL, false)) {
        IRebelLaunchConfig adaptor = RebelLaunchConfigProviders.createRebelLaunchConfig(configuration);
        if (adaptor != null) {
          // Enable JRebel for the launch configuration.
          LaunchConfigLaunchables.bind(configuration, adaptor).setJRebelEnabled(true);
        }
      }
    } catch (CoreException e) {
      log.error(e);
    }
  }

  /**
   * Asks the user whether to enable JRebel for a launch configuration that doesn't have it enabled yet.
   * If the user wasn't asked and JRebel is applicable but not enabled, a notification is shown instead.
   * @param configuration
   */
  private void preLaunchJRebelEnablementCheck(final ILaunchConfiguration configuration) {
    log.trace("preLaunchJRebelEnablementCheck 01");
    final IRebelLaunchConfig adaptor = RebelLaunchConfigProviders.createRebelLaunchConfig(configuration);
    if (adaptor != null) {
      log.trace("preLaunchJRebelEnablementCheck 02");
      // Set in either branch that opens a dialog, whatever the user answers, so a declined dialog
      // does not also produce the notification below.
      boolean dialogWouldHaveBeenOpened = false;
      if (adaptor.isAskToLaunchWithJRebelAllowed(configuration)) {
        try {
          if (!adaptor.isJRebelEnabled(configuration)) {
            
            // With no project name the server-style dialog is shown; with a name, a dialog is
            // shown only if the project is a JRebel project, otherwise no dialog is opened.
            String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
            log.trace("preLaunchJRebelEnablementCheck 03 " + projectName);
            if (projectName != null) {
              IProject project = EclipseUtil.getWorkspace().getRoot().getProject(projectName);
              log.trace("preLaunchJRebelEnablementCheck 04 " + project);
              if (ProjectHelper.isJRebelProject(project)) {
                dialogWouldHaveBeenOpened = true;
                log.trace("preLaunchJRebelEnablementCheck 05");
                final Display display = Display.getDefault();
                // syncExec blocks this launch thread until the dialog closes, so an accepted
                // dialog has enabled JRebel before launchAdded continues to
                // launchConfigurationChanged.
                display.syncExec(new Runnable() {
                  public void run() {
                    if (PreLaunchCheckDialog.application(display.getActiveShell()). 
                          openPreLaunchCheck()) {
                      try {
                        LaunchConfigLaunchables.bind(configuration, adaptor).setJRebelEnabled(true);
                      } catch (CoreException e) {
                        log.error(e);
                      }
                    }
                  }
                });
                log.trace("preLaunchJRebelEnablementCheck 06");
              }
            } else {
            // need user input
              dialogWouldHaveBeenOpened = true;
              // needs to be executed in the UI, "syncExec" means wait for completion.
              final Display display = Display.getDefault();
              log.trace("preLaunchJRebelEnablementCheck 07");
              display.syncExec(new Runnable() {
                public void run() {
                  if (PreLaunchCheckDialog.server(display.getActiveShell()). 
                        openPreLaunchCheck()) {
                    try {
                      LaunchConfigLaunchables.bind(configuration, adaptor).setJRebelEnabled(true);
                    } catch (CoreException e) {
                      log.error(e);
                    }
                  }
                }
              });
              log.trace("preLaunchJRebelEnablementCheck 08");
            }
          }
        } catch (CoreException e) {
          log.error(e);
        }
      }
      // Example: asking is not allowed, JRebel is applicable and not enabled, so false, true and
      // true give true and the notification is shown. If a dialog was opened the result is false
      // regardless of the answer.
      boolean couldLaunchWithoutJRebel = !dialogWouldHaveBeenOpened && adaptor.isJRebelApplicable(configuration) && !adaptor.isJRebelEnabled(configuration);
      log.trace("preLaunchJRebelEnablementCheck 10 " + couldLaunchWithoutJRebel);
      if (couldLaunchWithoutJRebel) {
        // The user wasn't asked, but JRebel is applicable and not enabled for this launch.
        JRebelMissingInLaunchNotification.show();
      }
    }
  }

  public void launchChanged(final ILaunch launch) {
    log.trace("launchChanged");
    
  }

  public void launchRemoved(ILaunch launch) {
    log.trace("launchRemoved");
  }

  /**
   * New configurations go to the auto-enable task, which does nothing unless its feature switch is
   * on.
   */
  @Override
  public void launchConfigurationAdded(ILaunchConfiguration configuration) {
    AutoEnableLaunchConfigurationTask.enableJRebelForNewLaunchConfig(configuration);
  }

  @Override
  public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
  }
}
