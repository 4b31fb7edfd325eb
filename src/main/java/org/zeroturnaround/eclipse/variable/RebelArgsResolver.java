/*
 * Expands the jrebel_args and jrebel_xr_args launch variables, with their .unquoted and .padded
 * variants, into JVM arguments. resolveValue dispatches on the name prefix. The XRebel branch
 * formats its arguments directly. The JRebel branch checks configuration, picks a JVM from the
 * variable argument, and computes the arguments in a Job that the calling thread joins, passing
 * the result back through an AtomicReference. Unresolvable cases expand to an empty string.
 */
package org.zeroturnaround.eclipse.variable;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;
import org.eclipse.jdt.launching.JavaRuntime;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.eclipse.util.EclipseMetricsUtil;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RebelArgsResolver implements IDynamicVariableResolver {
  private static final Log log = Log.getInstance(RebelArgsResolver.class);

  public static final String PADDED_SUFFIX = "padded";
  public static final String UNQUOTED_SUFFIX = "unquoted";
  public static final String JREBEL_ARGS = "jrebel_args";
  public static final String JREBEL_ARGS_UNQUOTED = "jrebel_args." + UNQUOTED_SUFFIX;
  public static final String JREBEL_ARGS_PADDED = "jrebel_args." + PADDED_SUFFIX;
  public static final String XREBEL_ARGS = "jrebel_xr_args";
  public static final String XREBEL_ARGS_UNQUOTED = "jrebel_xr_args." + UNQUOTED_SUFFIX;
  public static final String XREBEL_ARGS_PADDED = "jrebel_xr_args." + PADDED_SUFFIX;

  public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
    log.info("resolveValue() var[{}] argument[{}]", variable.getName(), argument);
    log.trace("current workspace root " + EclipseUtil.getWorkspaceRoot());
    log.trace("current workspace root " + EclipseMetricsUtil.getWorkspaceLocationHash()); 
    // The prefix match also catches the .unquoted and .padded variants. The two prefixes cannot
    // overlap because they differ at "a" versus "xr". Any other name yields "".
    if (variable.getName().startsWith("jrebel_args")) return resolveJRebelValue(variable, argument);
    else if (variable.getName().startsWith("jrebel_xr_args")) return resolveXRebelValue(variable, argument);
    return "";
  }

  private String resolveXRebelValue(IDynamicVariable variable, String argument) throws CoreException {
    // Only the .unquoted variant uses short file names; the plain and .padded variants are quoted.
    ArgFormatter formatter = XREBEL_ARGS_UNQUOTED.equals(variable.getName()) ? ArgFormatter.SHORT_FILE_NAMES : ArgFormatter.QUOTED;
    StringArgStore store = new StringArgStore("", formatter, false);
    String value = store.preview(EclipseLaunchingArgs.getXRebelJVMArgAdditions());
    // Padding adds one space on each side, so "-Da=b" becomes " -Da=b ".
    if (XREBEL_ARGS_PADDED.equals(variable.getName())) return String.format(" %s ", value);
    return value;
  }

  private String resolveJRebelValue(final IDynamicVariable variable, String argument) throws CoreException {
    log.trace("resolveJRebelValue trace 01");
    // If JRebel is not configured and an external agent is selected, the client is switched to the
    // embedded one and configuration is checked again.
    if (!JRebel.isConfigured()) {
      if (JRebel.isExternalAgentSelected()){
        AgentValidationUtil.logSwitchedToEmbedded();
        JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
      }
      if (!JRebel.isConfigured()) {
        /* We have no way to enable it anyway */
        return "";
      }
    }
    log.trace("resolveJRebelValue trace 02");
    
    // The VM is resolved on the calling thread before the job starts, because the job's run method
    // captures it as a final variable.
    final JavaVM vm = resolveVm(argument);
    // Carries the result from the job thread back to this thread after join.
    final AtomicReference<String> args = new AtomicReference<String>();

    Job job = new Job("Enabling JRebel for launch (may take a few seconds the first time)") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        // -1 is IProgressMonitor.UNKNOWN, which shows indeterminate progress while the arguments
        // are computed.
        monitor.beginTask("Computing JRebel VM arguments", -1);
        try {
          args.set(resolveVariable(variable, vm, monitor));
          return Status.OK_STATUS;
        } catch (CoreException e) {
          log.warn("Unable to resolve arguments", e);
          // Setting "" on failure makes the caller expand the variable to empty rather than return
          // null.
          args.set("");
          return RebelPlugin.newErrorStatus(e.getMessage(), e);
        }
      }
    };
    job.schedule();
    try {
      log.trace("resolveJRebelValue trace 03");
      // Blocks until run has finished, so args holds its value when read below.
      job.join();
    } catch (InterruptedException e1) {
      Thread.currentThread().interrupt();
      // No value yet, so the variable expands to an empty string as on failure.
      args.compareAndSet(null, "");
    }
    log.trace("resolveJRebelValue trace 04");
    if (JREBEL_ARGS_PADDED.equals(variable.getName())) return String.format(" %s ", args.get());
    else return args.get();
  }

  private String resolveVariable(IDynamicVariable variable, JavaVM vm, IProgressMonitor monitor) throws CoreException {
    log.trace("resolveVariable trace 01");
    // Only the exact .unquoted name turns quoting off; the plain and .padded names stay quoted.
    boolean quoted = !JREBEL_ARGS_UNQUOTED.equals(variable.getName());
    StringArgStore store = new StringArgStore("", quoted ? ArgFormatter.QUOTED : ArgFormatter.SHORT_FILE_NAMES, false);
    log.trace("resolveVariable trace 02");
    String args = store.preview(EclipseLaunchingArgs.getJVMArgAdditions(vm, monitor));
    log.info("RebelArgsResolver.resolveVariable() quoted: {}, value: '{}'", quoted, args);
    return args;
  }

  private JavaVM resolveVm(String argument) throws CoreException {
    log.trace("resolveVM for {}", argument);
    JavaVM jvm = null;
    // A null or blank argument skips the lookups and falls through to the workspace default VM.
    if (argument != null && !argument.trim().isEmpty()) {
      if (argument.startsWith("JAVA_HOME=")) {
        // Strips the 10-character "JAVA_HOME=" prefix, so "JAVA_HOME=/opt/jdk" looks up
        // "/opt/jdk".
        jvm = JavaVM.getJavaJVM(argument.substring(10));
      } else if (argument.startsWith(JavaRuntime.JRE_CONTAINER)) {
        jvm = JVMHelper.getJavaVM(JavaRuntime.getVMInstall(new Path(argument)));
      } else {
        // A bare VM name is turned into a full path by prefixing JVMHelper.STANDARD_VM_PREFIX.
        jvm = JVMHelper.getJavaVM(JavaRuntime.getVMInstall(new Path(JVMHelper.STANDARD_VM_PREFIX + argument)));
      }
    }

    // Falls back to the default VM install when no argument was given or a lookup returned null.
    return jvm != null ? jvm : JVMHelper.getJavaVM(JavaRuntime.getDefaultVMInstall());
  }
}
