package org.zeroturnaround.jrebel.ide.common.startup;

import com.talnolio.jrebel.ide.common.IdeInstance;

/**
 * Keeps the startup scenario last chosen in the IDE.
 */
public class StartupScenarioPreferences {

  private static final String KEY_IDE_STARTUP_SCENARIO = "startup.ideStartupScenario";

  /**
   * Nothing is kept while the IDE has no storage.
   */
  public static void saveIdeStartupScenario(StartupScenario scenario) {
    IdeInstance ide = IdeInstance.getInstance();
    if (ide.hasStorage()) {
      ide.storage().setString(KEY_IDE_STARTUP_SCENARIO, scenario.name());
    }
  }
}
