/*
 * Builds the JVM argument changes that turn JRebel and XRebel on or off for an Eclipse launch, on
 * top of the client library's LaunchingArgs. Additions start from the installation args for the
 * given VM, then add the configuration file, an optional log file, the workspace path, an optional
 * notification URL, and the environment and project path args. Removals undo the installation args
 * and strip the workspace path and environment args again. Exceptions while building additions are
 * rethrown as CoreException carrying a plugin error status.
 */
package org.zeroturnaround.eclipse.jrebel.args;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.EclipseJRebelClientAdapter;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.ProjectsPathProvider;
import org.zeroturnaround.eclipse.jrebel.XRebel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;

/**
 * Holds no state besides its logger; all methods are static.
 */
public class EclipseLaunchingArgs {

  private static final Log log = Log.getInstance(EclipseLaunchingArgs.class);

  /**
   * Removes the installation args together with the workspace path and environment args that
   * getJVMArgAdditions adds. Applying this strips them all again.
   */
  public static ArgChanges getJVMArgRemovals() {
    log.trace("getJVMArgRemovals");
    LaunchingArgs launchingArgs = new LaunchingArgs(JRebel::getDefault);
    ArgChanges changes = launchingArgs.getUndoInstallationArgs();
    // Built from the same workspace root as the addition, so the removed argument matches the one
    // that was added.
    changes.remove(RebelArgs.rebelWorkspacePath(EclipseUtil.getWorkspaceRoot()));
    for (IArgument arg : launchingArgs.getEnvironmentArgs().all()) {
      changes.remove(arg);
    }
    return changes;
  }

  public static ArgChanges getXRebelJVMArgAdditions() throws CoreException{
	  try {
		// No JRebel provider and a null VM, so only XRebel installation args are produced.
		return new LaunchingArgs(null, 
				                 XRebel::getDefault,
				                 new ProjectsPathProvider()).getInstallationArgs(null, ProgressMonitor.NONE);
	  } catch (Exception e) {
		  // Any failure, checked or not, surfaces to Eclipse as a CoreException whose status keeps
		  // the original exception as its cause.
		  throw new CoreException(RebelPlugin.newErrorStatus(e.getMessage(), e));
	  }
  }

  public static ArgChanges getJVMArgAdditions(JavaVM vm, IProgressMonitor monitor) throws CoreException {
    log.trace("getJVMArgAdditions 01");
    // Uses the default JRebel instance as provider; the overload below lets callers pass another
    // provider.
    return getJVMArgAdditions(JRebel::getDefault, vm, monitor);
  }

  public static ArgChanges getJVMArgAdditions(LaunchingArgs.JRebelProvider provider,
                                              JavaVM vm, IProgressMonitor monitor) throws CoreException {
    try {
      log.trace("getJVMArgAdditions 02");
      LaunchingArgs launchingArgs = new LaunchingArgs(provider, new ProjectsPathProvider());
      // The Eclipse monitor is wrapped into the client's ProgressMonitor type so installation can
      // report progress.
      ArgChanges changes = launchingArgs.getInstallationArgs(vm, EclipseJRebelClientAdapter.wrapMonitor(monitor));

      JRebelConfiguration config = JRebelConfiguration.getDefault();
      // Added on every call, whether or not the configuration file exists yet.
      changes.add(RebelArgs.configFile(config));
      // The log file arg is added only while the configuration file does not exist yet.
      if (!config.getConfigurationFile().exists()) {
        changes.add(RebelArgs.logFile(config));
      }
      log.trace("getJVMArgAdditions 03");

      log.trace("ws root {}", EclipseUtil.getWorkspaceRoot());
      changes.add(RebelArgs.rebelWorkspacePath(EclipseUtil.getWorkspaceRoot()));
      String notificationUrl = IDEPluginHttpServerHolder.getInstance().getNotificationUrl();
      // Only added once the IDE HTTP server reports a notification URL.
      if (notificationUrl != null) {
        changes.add(RebelArgs.notificationUrl(notificationUrl));
      }

      // Environment and project path args are merged last, after the single args above.
      changes.merge(launchingArgs.getEnvironmentArgs());
      changes.merge(launchingArgs.getRebelProjectPathArgs());
      log.trace("getJVMArgAdditions 04");
      return changes;
    } catch (Exception e) {
      log.trace("getJVMArgAdditions 05 " + e.toString());
      throw new CoreException(RebelPlugin.newErrorStatus(e.getMessage(), e));
    }
  }

}
