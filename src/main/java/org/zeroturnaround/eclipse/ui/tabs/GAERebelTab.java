/*
 * This Rebel tab variant reads and writes its flags through a GAELaunchHelper, which is created
 * once per tab and returned on every call.
 */
package org.zeroturnaround.eclipse.ui.tabs;

import org.zeroturnaround.eclipse.launch.GAELaunchHelper;
import org.zeroturnaround.eclipse.launch.LaunchHelper;

public class GAERebelTab extends AbstractRebelTab {
  
  private LaunchHelper launchHelper = new GAELaunchHelper();

  @Override
  protected LaunchHelper getLaunchHelper() {
    return launchHelper;
  }  
}
