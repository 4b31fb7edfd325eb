/*
 * Asks the trial registration check once, in createTrialInfo, and keeps the answer; the private
 * constructor means every instance comes from that factory.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * Whether the trial service answers, asked when the info is created.
 */
public class LiveTrialInfo {

  private final boolean trialRegistrationAPIAvailable;

  private LiveTrialInfo(boolean trialRegistrationAPIAvailable) {
    this.trialRegistrationAPIAvailable = trialRegistrationAPIAvailable;
  }

  public static LiveTrialInfo createTrialInfo() {
    return new LiveTrialInfo(Watcher.isTrialRegistrationAPIAvailable());
  }

  /**
   * Returns the stored answer without asking again, so a later change needs a new instance.
   */
  public boolean isTrialRegistrationAPIAvailable() {
    return trialRegistrationAPIAvailable;
  }
}
