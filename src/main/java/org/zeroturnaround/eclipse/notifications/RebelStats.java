/*
 * Turns a stored redeploy count into whole hours saved, using the configured average seconds per
 * redeploy.
 */
package org.zeroturnaround.eclipse.notifications;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public class RebelStats {

  private long totalRedeployCount;

  public RebelStats(long totalRedeployCount) {
    this.totalRedeployCount = totalRedeployCount;
  }

  /**
   * Reads the configuration on each call, falling back to its default value, and returns 0 hours
   * when neither is set.
   */
  public int hoursSaved() {
    Integer secPerRedeploy = JRebelConfiguration.getDefault().avgRedeployTime().getValue();
    if (secPerRedeploy == null) {
      secPerRedeploy = JRebelConfiguration.getDefault().avgRedeployTime().getDefaultValue();
    }
    if (secPerRedeploy == null) {
      return 0;
    }
    // Multiplies as long before dividing, e.g. 1000 redeploys × 30 s / 3600 = 8 hours (truncated).
    // Negative results become 0.
    int saved = (int) (totalRedeployCount * secPerRedeploy / 3600);
    return saved >= 0 ? saved : 0;
  }

}
