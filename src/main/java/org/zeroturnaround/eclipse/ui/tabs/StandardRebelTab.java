/*
 * This Rebel tab variant reads and writes its flags through a VmArgsLaunchHelper, which is created
 * once per tab and returned on every call.
 */
package org.zeroturnaround.eclipse.ui.tabs;

import org.zeroturnaround.eclipse.launch.LaunchHelper;
import org.zeroturnaround.eclipse.launch.VmArgsLaunchHelper;

public class StandardRebelTab extends AbstractRebelTab {
  
  private LaunchHelper launchHelper = new VmArgsLaunchHelper();

  @Override
  protected LaunchHelper getLaunchHelper() {
    return launchHelper;
  }  
}
