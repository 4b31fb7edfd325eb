/*
 * Keeps a Maven JRE tab in the same launch dialog in step with the JRebel arguments: after the
 * superclass refreshes or applies arguments, each JavaJRETab whose simple class name is
 * MavenJRETab is reloaded or applied too.
 */
package org.zeroturnaround.eclipse.ui.tabs;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;

public class MavenRebelTab extends JRebelTab {

  protected void refreshArgumentsTab(ILaunchConfigurationWorkingCopy configuration) {
    super.refreshArgumentsTab(configuration);
    ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
    if (dialog == null) {
      return;
    }
    ILaunchConfigurationTab[] tabs = dialog.getTabs();
    if (tabs == null) {
      return;
    }
    for (int i = 0; i < tabs.length; i++) {
      ILaunchConfigurationTab tab = tabs[i];
      // Matches by simple name only, so a class named MavenJRETab in any package qualifies.
      if (tab instanceof JavaJRETab && "MavenJRETab".equals(tab.getClass().getSimpleName())) {
        // The tab is reloaded while detached from the dialog, then reattached; reading the working
        // copy after the original leaves the working copy's values last.
        tab.setLaunchConfigurationDialog(null);
        if (configuration.getOriginal() != null) {
          tab.initializeFrom(configuration.getOriginal());
        }
        tab.initializeFrom(configuration);
        tab.setLaunchConfigurationDialog(dialog);
      }
    }
  }

  protected void applyArgumentsTab(ILaunchConfigurationWorkingCopy config) {
    super.applyArgumentsTab(config);
    ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
    if (dialog == null) {
      return;
    }
    ILaunchConfigurationTab[] tabs = dialog.getTabs();
    if (tabs == null) {
      return;
    }
    for (int i = 0; i < tabs.length; i++) {
      ILaunchConfigurationTab tab = tabs[i];
      if (tab instanceof JavaJRETab && "MavenJRETab".equals(tab.getClass().getSimpleName())) {
        // Writes into the same working copy the superclass just updated.
        tab.performApply(config);
      }
    }
  }
  
}
