/*
 * Maps a launch configuration's type id to the IRebelLaunchConfig adaptor that knows where that
 * type keeps its JVM arguments. Standard types get a VM-args adaptor with quoted paths, the Grails
 * type gets the same adaptor with unquoted paths, and App Engine types get GAERebelLaunchConfig.
 * Any other type is logged and yields null. A separate list decides which types may prompt the
 * user before they launch without JRebel, and this provider never asks to disable JRebel for a
 * launch.
 */
package org.zeroturnaround.eclipse.launching.launchconfig;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.zeroturnaround.eclipse.launching.googleappengine.GAERebelLaunchConfig;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Manages a white list of launch configurations for which JRebel can be applied.
 * Creates/updates the respective {@link IRebelLaunchConfig}.
 *
 * @see RebelLaunchConfigProviders
 */

public class DefaultRebelLaunchConfigProvider implements IRebelLaunchConfigProvider {

  private static final Log log = Log.getInstance(DefaultRebelLaunchConfigProvider.class);

  /**
   * The lists are checked in order (standard, unquoted, App Engine), so if an id appeared in more
   * than one list the first match would win.
   */
  private static final String[] STD_ADAPTOR_TYPE_IDS = {
    "org.eclipse.jdt.launching.localJavaApplication",
    "org.eclipse.jdt.launching.javaApplet",
    "org.eclipse.jdt.junit.launchconfig",
    "org.maven.ide.eclipse.Maven2LaunchConfigurationType",
    "org.eclipse.m2e.Maven2LaunchConfigurationType",
    "scala.application",
    "scala.interpreter",
    "org.eclipse.pde.ui.RuntimeWorkbench",
    "org.eclipse.pde.ui.EquinoxLauncher",
    "org.eclipse.pde.ui.JunitLaunchConfig",
    "org.eclipse.rap.ui.launch.RAPLauncher",
    "org.eclipse.rap.ui.launch.RAPJUnitTestLauncher",
    "RunJettyRunWebApp",
    "org.springframework.ide.eclipse.boot.launch",
    "net.sourceforge.eclipsejetty.launchConfigurationType"
  };
  
  /**
   * Types whose arguments must be written without quotes around paths.
   */
  private static final String[] UNQUOTED_ADAPTOR_TYPE_IDS = {
    "org.grails.ide.eclipse.core.launchconfig",
  };

  private static final String[] GAE_ADAPTOR_TYPE_IDS = {
    "com.google.gdt.eclipse.suite.webapp",
    "com.gwtplugins.gdt.eclipse.suite.webapp",
  };

  public IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration conf) {
    // Delegates to the two-argument form with a null cookies map.
    return createRebelLaunchConfig(conf, null);
  }

  public IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration conf, Map cookies) {
    if (RebelLaunchConfigProviders.typeIdMatches(conf, STD_ADAPTOR_TYPE_IDS)) {
      return new VMArgsDynArgsRebelLaunchConfig();
    } else if (RebelLaunchConfigProviders.typeIdMatches(conf, UNQUOTED_ADAPTOR_TYPE_IDS)) {
      final VMArgsDynArgsRebelLaunchConfig unquotedConfig = new VMArgsDynArgsRebelLaunchConfig();
      // Overrides the default of quoted paths, so generated arguments and the formatter use the
      // unquoted form.
      unquotedConfig.useQuotedPaths = false;
      return unquotedConfig;
    } else if (RebelLaunchConfigProviders.typeIdMatches(conf, GAE_ADAPTOR_TYPE_IDS)) {
      return new GAERebelLaunchConfig();
    } else {
      logUnknownLaunchConfig(conf);
      // Null means the type is not supported, so callers must check for it.
      return null;
    }
  }


  private void logUnknownLaunchConfig(ILaunchConfiguration conf) {
    try {
      // getType can itself fail, and that failure is only logged as a warning.
      log.info("unknown type " + conf.getType().getIdentifier());
    } catch(CoreException e) {
      log.warn(e);
    }
  }

  public boolean shouldDisableJRebel(ILaunch launch) {
    // Always false, so no launch is stopped from using JRebel on this provider's account.
    return false;
  }

  // The purpose of this list is to warn user before they try to launch using a launch config in which they haven't enabled JRebel
  private static final String[] ASK_TO_LAUNCH_WITH_JREBEL_TYPE_IDS = {
      "org.eclipse.jdt.launching.localJavaApplication",
      "org.eclipse.jdt.launching.javaApplet",
      "scala.application",
      "scala.interpreter",
      "com.gwtplugins.gdt.eclipse.suite.webapp",
      "com.google.gdt.eclipse.suite.webapp",
      "RunJettyRunWebApp",
      "org.springframework.ide.eclipse.boot.launch",
      "org.grails.ide.eclipse.core.launchconfig",
  };

  /**
   * Don't ask to launch with JRebel when launch config doesn't contain JRebel by default.
   */
  public static boolean isAskToLaunchWithJRebelAllowed(ILaunchConfiguration conf) {
    // This list differs from the adaptor lists. For example, JUnit, Maven and PDE types get
    // adaptors but never trigger the prompt, while Grails and App Engine types do.
    return RebelLaunchConfigProviders.typeIdMatches(conf, ASK_TO_LAUNCH_WITH_JREBEL_TYPE_IDS);
  }

}
