/*
 * Keeps Java launch configurations in step with the agents: enableRebelClasspath edits one working
 * copy's explicit classpath, and the bulk disable walks every Java application configuration. That
 * loop turns off both agents through a VM-args adaptor, then saves each changed configuration.
 */
package org.zeroturnaround.eclipse.launching.support;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.zeroturnaround.eclipse.jdt.RebelClasspathContainer;
import org.zeroturnaround.eclipse.launching.launchconfig.VMArgsDynArgsRebelLaunchConfig;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LaunchUtil {
  private static final Log log = Log.getInstance(LaunchUtil.class);

  /**
   * Adds the plugins classpath container to a launch configuration with its own classpath, or
   * takes it away. A configuration on the default classpath gets the container from its project.
   */
  @SuppressWarnings("unchecked")
  public static void enableRebelClasspath(ILaunchConfigurationWorkingCopy wc, boolean enable) throws CoreException {
    // A configuration on the default classpath has no explicit entry list to edit, so it is left
    // unchanged.
    if (wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, true)) {
      return;
    }
    // The list is copied so that removeIf and add work on a list this method owns.
    List<String> classpath = new ArrayList<String>(wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, new ArrayList<String>()));
    String entry = JavaRuntime.newRuntimeContainerClasspathEntry(RebelClasspathContainer.containerId(), IRuntimeClasspathEntry.USER_CLASSES).getMemento();
    // Every old container entry is removed first, so enabling leaves exactly one. For example, two
    // old entries become one fresh entry.
    boolean present = classpath.removeIf(memento -> memento.contains(RebelClasspathContainer.ID));
    if (enable) {
      classpath.add(entry);
    }
    // The attribute is written only when something changed. Disabling a configuration that has no
    // entry leaves the working copy untouched.
    if (enable || present) {
      wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, classpath);
    }
  }

  /**
   * Takes both agents out of every Java application launch configuration and saves it, e.g. when
   * the plug-in is uninstalled.
   */
  public static void setJRebelDisabledForStandaloneLaunchConfigurations() {
    VMArgsDynArgsRebelLaunchConfig adaptor = new VMArgsDynArgsRebelLaunchConfig();
    try {
      for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(
          DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION))) {
        // Only configurations that carry agent arguments are rewritten and saved.
        if (adaptor.isJRebelEnabled(config) || adaptor.isXRebelEnabled(config)) {
          ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
          adaptor.setJRebelEnabled(wc, false);
          adaptor.setXRebelEnabled(wc, false);
          // Both setters change only the working copy, so this save is what persists them.
          wc.doSave();
        }
      }
    } catch (CoreException e) {
      // The first failure ends the loop, so configurations later in the list stay unchanged.
      log.error("Could not disable the agents in launch configurations", e);
    }
  }
}
