/*
 * Wraps an Eclipse launch configuration so subclasses decide how JRebel is switched on and which
 * launch helper applies. The static create method picks the implementation from the
 * configuration's launch type id. GlassFish types get no adaptor while the shared
 * glassFishIsBeingInitialized flag is set. Listed Java, JUnit, Maven, Scala, PDE and RAP types get
 * the standard adaptor, the GAE web app type gets it with a GAE helper, and any other type goes to
 * the provider lookup.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public abstract class RebelLaunchConfigurationAdaptor {

  protected final ILaunchConfiguration config;

  public RebelLaunchConfigurationAdaptor(ILaunchConfiguration config) {
    super();
    this.config = config;
  }

  /**
   * Returns true if JRebel is enabled for a given configuration.
   */
  public abstract boolean isJRebelEnabled();

  /**
   * Enables or disables JRebel in this configuration.
   */
  public abstract void setJRebelEnabled(boolean enabled);

  public abstract void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enabled) throws CoreException;

  public abstract ILaunchHelper getLaunchHelper();

  public abstract boolean isAskToLaunchWithJRebelAllowed();

  /**
   * Public mutable state read on every create call; while it is true, GlassFish configurations get
   * null.
   */
  public static boolean glassFishIsBeingInitialized = false;

  // ----------------------        Static methods       --------------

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
      "org.eclipse.rap.ui.launch.RAPJUnitTestLauncher"
  };

  private static final String[] GAE_ADAPTOR_TYPE_IDS = {
      "com.google.gdt.eclipse.suite.webapp"
  };

  /**
   * GlassFish launch configuration type ids; a trailing "*" matches any suffix.
   */
  private static final String[] GLASSFISH_TYPE_IDS = {
      "com.sun.enterprise.jst.server.sunappsrv.SunAppServerLaunchConfigurationType",
      "org.glassfish.jst.server.*"
  };

  public static RebelLaunchConfigurationAdaptor create(ILaunchConfiguration config) {
    // Runs before the other checks so that GlassFish types skip the provider lookup during
    // initialization.
    if (glassFishIsBeingInitialized && typeIdMatches(config, GLASSFISH_TYPE_IDS)) {
      // no adaptor for GlassFish while it is being initialized
      return null;
    }
    if (typeIdMatches(config, STD_ADAPTOR_TYPE_IDS)) {
      return new StandardRebelLaunchConfigurationAdaptor(config);
    } else if (typeIdMatches(config, GAE_ADAPTOR_TYPE_IDS)) {
      return new StandardRebelLaunchConfigurationAdaptor(config, new GAELaunchHelper());
    } else {
      return RebelLaunchConfigurationAdaptorProviders.createAdaptor(config);
    }
  }

  public static boolean typeIdMatches(ILaunchConfiguration config, String[] typeIdPatterns) {
    // Returns on the first matching pattern; an empty pattern array matches nothing.
    for (String serverTypeId : typeIdPatterns) {
      if (typeIdMatches(config, serverTypeId)) {
        return true;
      }
    }
    return false;
  }

  public static boolean typeIdMatches(ILaunchConfiguration config, String typeIdPattern) {
    try {
      ILaunchConfigurationType type = config.getType();
      // A trailing star makes the pattern a prefix test, so "org.glassfish.jst.server.*" matches
      // any id starting with "org.glassfish.jst.server."; other patterns must equal the id
      // exactly.
      if (typeIdPattern.endsWith("*")) {
        String partialId = typeIdPattern.substring(0, typeIdPattern.length() - 1);
        if (type.getIdentifier().startsWith(partialId)) {
          return true;
        } else {
          return false;
        }
      } else if (!type.getIdentifier().equals(typeIdPattern)) {
        return false;
      }
    } catch (CoreException e) {
      // A configuration whose type cannot be resolved matches no pattern.
      return false;
    }
    return true;
  }

}
