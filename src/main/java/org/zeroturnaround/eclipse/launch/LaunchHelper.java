/*
 * Base for helpers that switch JRebel by editing a launch configuration's VM argument text, which
 * subclasses read and write through getVMArguments and setVMArguments. JRebel appears as one
 * ${jrebel_args} or ${jrebel_args.unquoted} variable, optionally suffixed with a JRE container
 * path. Enabling inserts or rewrites that variable and disabling strips it, while logging and
 * other static flags are toggled as literal substrings. useQuotedPaths picks the variable name and
 * detectJRebelDynamicVMArgsUnquoted may clear it, so that call should come before a new value is
 * built.
 */
package org.zeroturnaround.eclipse.launch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launching.support.LaunchUtil;

public abstract class LaunchHelper implements ILaunchHelper {

  private static final RebelLog log = RebelLog.getInstance(LaunchHelper.class);

  /**
   * Matches either variable with an optional ":suffix" that ends at the first "}", e.g.
   * "${jrebel_args:X}" with group 1 = "X".
   */
  private static final Pattern REBEL_ARGS_REGEX = Pattern.compile("\\$\\{jrebel_args(?:\\.unquoted)?(?:\\:(.*?))?\\}");
  private static final Pattern REBEL_ARGS_UNQUOTED_REGEX = Pattern.compile("\\$\\{jrebel_args\\.unquoted(?:\\:(.*?))?\\}");

  private boolean useQuotedPaths = true;

  public boolean isUseQuotedPaths() {
    return useQuotedPaths;
  }

  public void setUseQuotedPaths(boolean useQuotedPaths) {
    this.useQuotedPaths = useQuotedPaths;
  }

  /**
   * Switches to unquoted paths if the launch configuration already uses ${jrebel_args.unquoted}.
   */
  public void detectJRebelDynamicVMArgsUnquoted(ILaunchConfiguration config) throws CoreException {
    // find is used rather than matches, so the variable may sit anywhere among other arguments.
    if (REBEL_ARGS_UNQUOTED_REGEX.matcher(getVMArguments(config)).find()) {
      setUseQuotedPaths(false);
    }
  }

  public boolean isJRebelEnabled(ILaunchConfiguration config) throws CoreException {
    return REBEL_ARGS_REGEX.matcher(getVMArguments(config)).find();
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    String oldArgs = getVMArguments(workingCopy);
    Matcher m = REBEL_ARGS_REGEX.matcher(oldArgs);

    if (enable) {
      log.debug("Enabling jrebel for launch conf");

      // Only the first occurrence is compared, but replaceAll rewrites every occurrence.
      String oldValue = m.find() ? m.group() : null;
      String newValue = getJRebelDynamicVMArgs(workingCopy);

      String vmArgs = null;
      if (oldValue != null) {
        // When the stored variable already equals the computed one, vmArgs stays null and nothing
        // is written.
        if (!oldValue.equals(newValue)) {
          // quoteReplacement is needed because the value contains "$" and "{", which replaceAll
          // would otherwise read as a group reference.
          vmArgs = m.replaceAll(Matcher.quoteReplacement(newValue));
        }
      } else {
        // The variable goes first because JVMParams requires the agent arguments before other Java
        // parameters.
        vmArgs = newValue + " " + oldArgs;
      }

      if (vmArgs != null) {
        // The custom system class loader argument is dropped while JRebel is on, and an attribute
        // records this so disabling can restore it.
        if (vmArgs.contains("-Djava.system.class.loader=com.caucho.loader.SystemClassLoader")) {
          log.debug("Removing com.caucho.loader.SystemClassLoader");
          vmArgs = vmArgs.replace("-Djava.system.class.loader=com.caucho.loader.SystemClassLoader", "");
          workingCopy.setAttribute("jrebel.removedResinClassloader", true);
        }
        setVMArguments(workingCopy, vmArgs);
      }

    } else {
      log.debug("Disabling jrebel for launch conf");

      // trim removes the space left by the prepend: "${jrebel_args} -Xmx512m" becomes "-Xmx512m".
      String newArgs = m.replaceAll("").trim();
      // The argument is restored only if it was removed earlier and is not already back. Resetting
      // the flag stops later disables from adding it again.
      if (workingCopy.getAttribute("jrebel.removedResinClassloader", false) && !newArgs.contains("-Djava.system.class.loader=com.caucho.loader.SystemClassLoader")) {
        log.debug("Putting back com.caucho.loader.SystemClassLoader");
        newArgs = "-Djava.system.class.loader=com.caucho.loader.SystemClassLoader\n" + newArgs;
        workingCopy.setAttribute("jrebel.removedResinClassloader", false);
      }
      setVMArguments(workingCopy, newArgs);
    }
    // The classpath is toggled on every call, even when the argument text was left unchanged.
    LaunchUtil.enableRebelClasspath(workingCopy, enable);
  }

  /**
   * Rewrites a stale variable, for example after the JRE or the quoting mode changed, and saves a
   * working copy itself.
   */
  public void updateJRebelDynamicVMArgsIfNecessary(ILaunchConfiguration config) throws CoreException {
    Matcher m = REBEL_ARGS_REGEX.matcher(getVMArguments(config));
    if (m.find()) {
      String oldValue = m.group();
      String newValue = getJRebelDynamicVMArgs(config);
      if (!oldValue.equals(newValue)) {
        String newArgs = m.replaceAll(Matcher.quoteReplacement(newValue));
        ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
        setVMArguments(workingCopy, newArgs);
        workingCopy.doSave();
      }
    }
  }

  public boolean isLoggingEnabled(ILaunchConfiguration config) throws CoreException {
    return isParameterEnabled(config, JVMParams.JREBEL_LOGGING_INSTALLATION_STRING);
  }

  public void setLoggingEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    setParameterEnabled(workingCopy, enable, JVMParams.JREBEL_LOGGING_INSTALLATION_STRING);
  }

  protected boolean isParameterEnabled(ILaunchConfiguration workingCopy, String installationString) throws CoreException {
    // A plain substring test, so the string counts as enabled wherever it appears in the
    // arguments.
    if (getVMArguments(workingCopy).indexOf(installationString) != -1) {
      return true;
    }
    return false;
  }

  protected void setParameterEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable, String staticParamValue) throws CoreException {
    boolean currentlyEnabled = isParameterEnabled(workingCopy, staticParamValue);
    if (enable && !currentlyEnabled) {
      String currVmArguments = getVMArguments(workingCopy);
      // Prepended with a space. Removal below cuts every occurrence but leaves the surrounding
      // spaces: "A -Drebel.log=true B" becomes "A  B".
      setVMArguments(workingCopy, staticParamValue + " " + currVmArguments);
    } else if (!enable && currentlyEnabled) {
      String currVmArguments = getVMArguments(workingCopy);
      String newArgs = replace(currVmArguments, staticParamValue, "");
      setVMArguments(workingCopy, newArgs);
    }
  }

  protected abstract String getVMArguments(ILaunchConfiguration config) throws CoreException;
  protected abstract void setVMArguments(ILaunchConfigurationWorkingCopy workingCopy, String newArgs) throws CoreException;

  private static String replace(String text, String repl, String with) {
    return replace(text, repl, with, -1);
  }

  // max = -1 – replace all found
  // max = 0 – does nothing, just return text
  // max > 0 – replace not more than MAX occurences
  private static String replace(String text, String repl, String with, int max) {
    // An empty search string must return early; indexOf("") would match at every start without
    // advancing, and the loop would never end.
    if (text == null || repl == null || repl.length() == 0 || with == null || max == 0) {
      return text;
    }
    StringBuffer buf = new StringBuffer(text.length());
    int start = 0, end = 0;
    while ((end = text.indexOf(repl, start)) != -1) {
      buf.append(text.substring(start, end)).append(with);
      start = end + repl.length();

      // With max -1 the decrement only goes further negative, so the loop never breaks and all
      // matches are replaced.
      if (--max == 0) {
        break;
      }
    }
    buf.append(text.substring(start));
    return buf.toString();
  }

  protected String getJRebelDynamicVMArgs(ILaunchConfiguration config) throws CoreException {
    IVMInstall vmInstall = JavaRuntime.computeVMInstall(config);

    String variableName = useQuotedPaths ? JVMParams.JREBEL_ARGS : JVMParams.JREBEL_ARGS_UNQUOTED;

    // For VMs needing non-default arguments, the abbreviated JRE container path is embedded as
    // "${jrebel_args:<path>}". When no path can be computed, the plain variable is used.
    if (JRebel.getDefault().needsNonDefaultVMArgs(vmInstall)) {
      String jreContainerPath = JVMHelper.getJREContainerPathAbbreviated(config);
      if (jreContainerPath != null) {
        return "${" + variableName + ":" + jreContainerPath + "}";
      }
    }
    return "${" + variableName + "}";
  }
}
