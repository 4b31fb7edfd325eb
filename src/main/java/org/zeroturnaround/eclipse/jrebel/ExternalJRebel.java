/*
 * Represents a user-chosen JRebel agent jar whose path comes from the jrebelJarPath preference;
 * isInstalled checks that path with AgentValidationUtil.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;

import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.eclipse.RebelPlugin;

public class ExternalJRebel extends JRebel {

  ExternalJRebel() {
    // The preference is read once at construction, so a later path change needs a new instance.
    super(new File(getPathFromPrefs()));
  }

  public static String getPathFromPrefs() {
    return RebelPlugin.getDefault().getPreferenceStore().getString("jrebelJarPath");
  }

  public static boolean isInstalled() {
    String externalJarPath = getPathFromPrefs();
    return AgentValidationUtil.isValidJRebelPath(externalJarPath);
  }
}
