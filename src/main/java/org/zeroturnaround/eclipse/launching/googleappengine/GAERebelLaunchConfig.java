/*
 * Handles JRebel for Google App Engine launch configurations, whose arguments live in the VM
 * arguments attribute with quoted formatting. Enabling JRebel sets a lazy-enable attribute and
 * previews JVM argument additions into the working copy; disabling clears the attribute and
 * previews removals. XRebel is reported off and cannot be turned on. updateIfNecessary first
 * collapses duplicate App Engine agent arguments and then runs the inherited update.
 */
package org.zeroturnaround.eclipse.launching.googleappengine;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.eclipse.jrebel.args.LaunchConfigArgStore;
import org.zeroturnaround.eclipse.launching.launchconfig.RebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.support.LaunchUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * IRebelLaunchConfig for GoogleAppEngine.
 */

public class GAERebelLaunchConfig extends RebelLaunchConfig {

  private static final Log log = Log.getInstance(GAERebelLaunchConfig.class);

  // javaagent for appengine launch config.
  private static final ArgTriple<String> ARG_GAE_AGENT = Arg.triple("-javaagent", ":", "appengine-agent.jar").
      withValuesMatching(".*appengine\\-agent\\.jar");

  public boolean isXRebelEnabled(ILaunchConfiguration launchable) {
    // XRebel not supported on GAE.
    return false;
  }

  public void setXRebelEnabled(ILaunchConfigurationWorkingCopy wc, boolean enable) throws CoreException {
    // XRebel not supported on GAE.
  }

  public boolean isJRebelEnabled(ILaunchConfiguration config) {
    try {
      // The lazy-enable attribute counts as enabled even before the args are present.
      if (config.getAttribute("org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL", false)) {
        return true;
      }
      // With no working copy passed, the store is used only to read the current arguments.
      return JRebel.getDefault().isEnabledIn(getArgStore(config, null));
    } catch (CoreException e) {
      // A read failure is logged and reported as disabled rather than thrown.
      log.error(e);
      return false;
    }
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy wc, boolean enable) throws CoreException {
    if (enable) {
      wc.setAttribute("org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL", true);
    } else {
      // Setting the attribute to null removes it from the configuration instead of storing false.
      wc.setAttribute("org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL", (String)null);
    }
    ITransientArgStore<ILaunchConfigurationWorkingCopy> argStore = getArgStore(wc, wc);
    ArgChanges changes = null;
    if (enable) {
      // The additions are computed for the JVM of this working copy.
      changes = EclipseLaunchingArgs.getJVMArgAdditions(getJVM(wc), null);
    } else {
      changes = EclipseLaunchingArgs.getJVMArgRemovals();
    }
    // The changes go into the working copy only; saving is left to the caller, for example
    // BoundRebelLaunchable.setJRebelEnabled.
    argStore.preview(changes);
    // The JRebel classpath entry is toggled together with the arguments so the two stay in step.
    LaunchUtil.enableRebelClasspath(wc, enable);
  }

  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy wc) throws CoreException {
    return LaunchConfigArgStore.forAttrVMArguments(config, wc, ArgFormatter.QUOTED, false);
  }

  @Override
  public void updateIfNecessary(ILaunchConfiguration config) throws CoreException {
    // Duplicates are removed before the parent's update runs, so that update sees at most one
    // agent argument.
    fixDuplicateGAEAgent(config);
    super.updateIfNecessary(config);
  }

  /**
   * If we have a duplicated GAE agent in the launch config, remove the duplicates.
   */
  public void fixDuplicateGAEAgent(ILaunchConfiguration config) {
    try {
      ITransientArgStore<ILaunchConfigurationWorkingCopy> argStore = getArgStore(config, null);
      List<IArgument> gaeAgents = argStore.findAll(ARG_GAE_AGENT);
      // For example, three matching "-javaagent:…appengine-agent.jar" entries give a size of 3.
      // All three are removed and the first is added back, which leaves exactly one.
      if (gaeAgents.size() > 1) {
        IArgument exGaeAgent = gaeAgents.get(0);
        ArgChanges changes = new ArgChanges();
        changes.remove(ARG_GAE_AGENT);
        changes.add(exGaeAgent);
        ILaunchConfigurationWorkingCopy wc = argStore.preview(changes);
        // The result is saved only when preview yields a working copy.
        if (wc != null) {
          wc.doSave();
        }
      }
    } catch (CoreException e) {
      // Failures are logged and not rethrown, so updateIfNecessary still goes on to the parent
      // update.
      log.error(e);
    }
  }

}
