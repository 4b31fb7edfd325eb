/*
 * Toggles JRebel and XRebel on a launch configuration by adding or removing generated agent
 * arguments in an argument store supplied by subclasses. The checks test whether any matching
 * argument is present. The setters build an ArgChanges and preview it into the working copy,
 * leaving the save to the caller. updateIfNecessary regenerates existing arguments on saved
 * configurations. It first detects how they were written (unquoted or padded) and records that in
 * instance fields, which later generation and getArgFormatter then use.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgOpaque;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.eclipse.jrebel.args.DynamicRebelArgs;
import org.zeroturnaround.eclipse.launching.support.LaunchUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * An {@link IRebelLaunchConfig} implementation that uses dynamic args.
 * Subclasses are expected to return the actual args stores.
 */

public abstract class DynamicArgsRebelLaunchConfig extends RebelLaunchConfig {

  private static final Log log = Log.getInstance(DynamicArgsRebelLaunchConfig.class);

  /**
   * When true, the default, will use quoted args.
   */
  public boolean useQuotedPaths = true;

  /**
   * When true, pad JRebel args.
   */
  private boolean usePaddedPaths = false;

  /**
   * Implementations here call it with a null working copy for reads and with the working copy as
   * both arguments for edits.
   */
  @Override
  public abstract ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration conf, ILaunchConfigurationWorkingCopy wc) throws CoreException;

  public boolean isJRebelEnabled(ILaunchConfiguration conf) {
    try {
      // Any JRebel argument counts as enabled; a store failure is logged and treated as disabled.
      return getArgStore(conf, null).contains(DynamicRebelArgs.ANY_REBEL_ARGS);
    } catch(CoreException e) {
      log.error(e);
      return false;
    }
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy wc, boolean enable) throws CoreException {
    ITransientArgStore<ILaunchConfigurationWorkingCopy> argStore = getArgStore(wc, wc);
    // Matches the Resin system class loader property by its value, so it can be detected, removed
    // and later restored.
    ArgTriple<String> resinSysLoader = Arg.property("java.system.class.loader", "com.caucho.loader.SystemClassLoader").
        withValuesMatching("com.caucho.loader.SystemClassLoader");
    log.info("setJRebelEnabled: {}", enable);

    final ArgChanges changes = new ArgChanges();

    if (enable) {
      // The arguments are generated from the working copy's JVM and JRE container path.
      changes.add(getJRebelDynamicVMArgs(wc));
      if (argStore.contains(resinSysLoader)) {
        log.info("Removing com.caucho.loader.SystemClassLoader");
        changes.remove(resinSysLoader);
        // The flag records that this code removed the property, so disabling restores it only in
        // that case. For example, enabling removes the property and sets the flag to true;
        // disabling adds it back and resets the flag to false.
        wc.setAttribute("jrebel.removedResinClassloader", true);
      }
    } else {
      changes.remove(DynamicRebelArgs.ANY_REBEL_ARGS);
      if (wc.getAttribute("jrebel.removedResinClassloader", false)) {
        log.info("Putting back com.caucho.loader.SystemClassLoader");
        changes.add(resinSysLoader);
        wc.setAttribute("jrebel.removedResinClassloader", false);
      }
    }

    // The changes are applied to the working copy only and not saved; unlike the XRebel setter,
    // this setter also toggles the JRebel classpath entry.
    argStore.preview(changes);
    LaunchUtil.enableRebelClasspath(wc, enable);

    log.info("setJRebelEnabled - done");
  }

  public boolean isXRebelEnabled(ILaunchConfiguration conf) {
    try {
      return getArgStore(conf, null).contains(DynamicRebelArgs.ANY_XREBEL_ARGS);
    } catch(CoreException e) {
      log.error(e);
      return false;
    }
  }

  public void setXRebelEnabled(ILaunchConfigurationWorkingCopy wc, boolean enable) throws CoreException {
    ITransientArgStore<ILaunchConfigurationWorkingCopy> argStore = getArgStore(wc, wc);
    log.info("setXRebelEnabled: {}", enable);

    final ArgChanges changes = new ArgChanges();

    if (enable) {
      changes.add(getXRebelDynamicVMArgs(wc));
    } else {
      changes.remove(DynamicRebelArgs.ANY_XREBEL_ARGS);
    }

    argStore.preview(changes);
    log.info("setXRebelEnabled - done");
  }

  public ArgOpaque getJRebelDynamicVMArgs(ILaunchConfiguration conf) throws CoreException {
    log.trace("getJRebelDynamicVMArgs");
    // The third argument is the inverse of useQuotedPaths; the JRE container path is null when the
    // configuration has none.
    return DynamicRebelArgs.dynamicJRebelArgs(getJVM(conf), conf.getAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, (String)null), !useQuotedPaths, usePaddedPaths);
  }

  public ArgOpaque getXRebelDynamicVMArgs(ILaunchConfiguration conf) throws CoreException {
    // Unlike the JRebel arguments, no JRE container path is passed here.
    return DynamicRebelArgs.dynamicXRebelArgs(getJVM(conf), null, !useQuotedPaths, usePaddedPaths);
  }

  public void updateIfNecessary(ILaunchConfiguration conf) throws CoreException {
    // Only saved configurations are rewritten, because this method saves its result with doSave.
    if (conf.isWorkingCopy()) {
      return;
    }
    ITransientArgStore<ILaunchConfigurationWorkingCopy> argStore = getArgStore(conf, null);

    if (argStore.contains(DynamicRebelArgs.ANY_REBEL_ARGS)) {
      if (argStore.contains(DynamicRebelArgs.UNQUOTED_REBEL_ARGS)) {
        // These flags only ever move from quoted to unquoted and from unpadded to padded, and they
        // stay set on this instance for later calls. For example, existing unquoted arguments make
        // the regenerated ones unquoted too.
        useQuotedPaths = false;
      }
      if (argStore.contains(DynamicRebelArgs.PADDED_REBEL_ARGS)) {
        usePaddedPaths = true;
      }
      ArgChanges changes = new ArgChanges();
      // Removing and then adding replaces the old arguments with ones generated for the current
      // JVM.
      changes.remove(DynamicRebelArgs.ANY_REBEL_ARGS);
      changes.add(getJRebelDynamicVMArgs(conf));
      ILaunchConfigurationWorkingCopy wc = argStore.preview(changes);
      // The result is saved only when preview yields a working copy.
      if (wc != null) {
        wc.doSave();
      }
    }

    // XRebel arguments get the same detect, replace and save treatment, separately from JRebel.
    if (argStore.contains(DynamicRebelArgs.ANY_XREBEL_ARGS)) {
      if (argStore.contains(DynamicRebelArgs.UNQUOTED_XREBEL_ARGS)) {
        useQuotedPaths = false;
      }
      if (argStore.contains(DynamicRebelArgs.PADDED_XREBEL_ARGS)) {
        usePaddedPaths = true;
      }
      ArgChanges changes = new ArgChanges();
      changes.remove(DynamicRebelArgs.ANY_XREBEL_ARGS);
      changes.add(getXRebelDynamicVMArgs(conf));
      ILaunchConfigurationWorkingCopy wc = argStore.preview(changes);
      if (wc != null) {
        wc.doSave();
      }
    }
  }

  protected ArgFormatter getArgFormatter() {
    // Subclasses pass this formatter to their store, so a flag changed by updateIfNecessary also
    // changes how later stores format arguments.
    return useQuotedPaths ? ArgFormatter.QUOTED : ArgFormatter.ID;
  }
}
