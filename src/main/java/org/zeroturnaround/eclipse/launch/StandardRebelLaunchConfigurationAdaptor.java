/*
 * Reads and writes a launch configuration's JRebel enablement by delegating to an ILaunchHelper,
 * which defaults to VmArgsLaunchHelper working on VM arguments. The one-argument setter edits a
 * working copy and saves it, logging CoreException instead of throwing; the two-argument form
 * leaves saving to its caller.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * Adaptor shared by most launch configurations
 */
public class StandardRebelLaunchConfigurationAdaptor extends RebelLaunchConfigurationAdaptor {
  protected final ILaunchHelper launchHelper;

  public StandardRebelLaunchConfigurationAdaptor(ILaunchConfiguration config)
  {
    super(config);
    launchHelper = new VmArgsLaunchHelper();
  }

  public StandardRebelLaunchConfigurationAdaptor(ILaunchConfiguration config, ILaunchHelper launchHelper)
  {
    super(config);
    this.launchHelper = launchHelper;
  }

  public boolean isJRebelEnabled() {
    try {
      return launchHelper.isJRebelEnabled(config);
    }
    catch(CoreException cex) {
      RebelLog.log(cex);
    }
    return false;
  }

  public void setJRebelEnabled(boolean enable) {
    try {
      ILaunchConfigurationWorkingCopy lcwc = config.getWorkingCopy();
      setJRebelEnabled(lcwc, enable);
      // Without this save the change stays only in the working copy and never reaches the stored
      // configuration.
      lcwc.doSave();
    }
    catch(CoreException cex) {
      RebelLog.log(cex);
    }
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy lcwc, boolean enable) throws CoreException {
    launchHelper.setJRebelEnabled(lcwc, enable);
  }

  public ILaunchHelper getLaunchHelper()
  {
    return launchHelper;
  }
  
  private static final String[] ASK_TO_LAUNCH_WITH_JREBEL_TYPE_IDS = {
    "org.eclipse.jdt.launching.localJavaApplication",
    "org.eclipse.jdt.launching.javaApplet",
    "scala.application",
    "scala.interpreter",
    "com.google.gdt.eclipse.suite.webapp"
  };
  
  @Override
  public boolean isAskToLaunchWithJRebelAllowed() {
    // Only configurations whose type ID matches one of the listed IDs may be offered the prompt to
    // launch with JRebel.
    if(typeIdMatches(config, ASK_TO_LAUNCH_WITH_JREBEL_TYPE_IDS)) return true;
    return false;
  }
}
