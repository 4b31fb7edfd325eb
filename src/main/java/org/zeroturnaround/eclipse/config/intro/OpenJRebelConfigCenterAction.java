/*
 * Intro-page action whose run method ignores the given site and parameters and simply calls
 * JRebelConfigCenter.open to show the JRebel Configuration.
 */
package org.zeroturnaround.eclipse.config.intro;

import java.util.Properties;

import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;

public class OpenJRebelConfigCenterAction implements IIntroAction {

  /**
   * Opens the JRebel Configuration.
   */
  @Override
  public void run(IIntroSite site, Properties params) {
    JRebelConfigCenter.open();
  }

}
