/*
 * Checks that the JRebel agent reaches a launched JVM by two routes: the VM argument the launch
 * tab writes, and the launch listener for configurations marked for lazy enabling. The launched
 * Main writes its own JVM input arguments to a temp file, which vmArgumentsOfRun reads back and
 * matches against AGENT. newConfig is shared with the other test classes and needs the project to
 * hold a default-package class named Main.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.launch.RebelArgsFixingLaunchListener;
import org.zeroturnaround.eclipse.launching.launchconfig.RebelLaunchConfigProviders;

/** A Java application launched with the agent, through the tab's setting and through the launch listener. */
class LaunchWithAgentTest {

  /**
   * Regex for a -javaagent option whose path, with no whitespace, ends in jrebel/jrebel.jar.
   */
  static final String AGENT = "-javaagent:\\S*jrebel/jrebel\\.jar";

  @Test
  void jrebelArgsVariableResolvesToTheEmbeddedAgent() throws Exception {
    String args = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${jrebel_args}");
    // Quotes are stripped so a quoted agent path still matches; (?s) lets .* cross line breaks.
    assertTrue(args.replace("\"", "").matches("(?s).*" + AGENT + ".*"), args);
  }

  @Test
  void tabSettingAndLazyEnableGiveTheLaunchedVmTheAgent() throws Exception {
    // Main writes its JVM's input argument list, as one line, to the file named by its first
    // argument.
    IProject project = JavaProjects.create("launch", "Main", "public class Main { public static void main(String[] a)"
        + " throws Exception { java.io.FileWriter w = new java.io.FileWriter(a[0]);"
        + " w.write(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments().toString()); w.close(); } }")
        .getProject();

    // What JRebelTab writes when its checkbox is on.
    ILaunchConfigurationWorkingCopy wc = newConfig(project);
    RebelLaunchConfigProviders.createRebelLaunchConfig(wc).setJRebelEnabled(wc, true);
    ILaunchConfiguration tab = wc.doSave();
    assertTrue(tab.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "").contains("${jrebel_args"));
    // The saved attribute holds only the variable reference; running the configuration shows that
    // it resolves to the agent.
    assertTrue(vmArgumentsOfRun(tab).matches(".*" + AGENT + ".*"));

    // A configuration marked for lazy enabling gets the agent from the launch listener when launched.
    // (Marked as auto-enabled before, so the auto-enable of new configurations, if on, leaves it alone.)
    wc = newConfig(project);
    // Marked as already auto-enabled, so the auto-enable of new configurations, which
    // AutoEnableTest turns on for the rest of the run, does not add the agent itself.
    wc.setAttribute("com.talnolio.jrebel.autoenable.launchconfig.HasEnabledStandalone", true);
    wc.setAttribute(RebelArgsFixingLaunchListener.ATTR_LAZY_ENABLE_JREBEL, true);
    ILaunchConfiguration lazy = wc.doSave();
    // With no jrebel in the saved VM arguments, the agent seen in the run can only come from the
    // launch listener.
    assertFalse(lazy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "").contains("jrebel"));
    assertTrue(vmArgumentsOfRun(lazy).matches(".*" + AGENT + ".*"));
    project.delete(true, null);
  }

  static ILaunchConfigurationWorkingCopy newConfig(IProject project) throws Exception {
    // The nanoTime suffix keeps configuration names unique across tests.
    ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
        .newInstance(null, project.getName() + "-" + System.nanoTime());
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "Main");
    return wc;
  }

  /** Runs the configuration; Main writes its VM's input arguments to the file named by its first argument. */
  static String vmArgumentsOfRun(ILaunchConfiguration config) throws Exception {
    // A fresh temp file per run, so output from one run cannot be read by another.
    File out = File.createTempFile("vmargs", ".txt");
    ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
    // The path is quoted so that a temp directory with spaces stays one program argument.
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "\"" + out + "\"");
    ILaunch launch = wc.doSave().launch(ILaunchManager.RUN_MODE, null);
    // Waits up to 300 × 100 ms = 30 s; if the JVM has not ended by then, the file is read as it
    // stands.
    for (int i = 0; i < 300 && !launch.isTerminated(); i++) {
      Thread.sleep(100);
    }
    // Decoded with the platform default charset.
    return new String(Files.readAllBytes(out.toPath()));
  }
}
