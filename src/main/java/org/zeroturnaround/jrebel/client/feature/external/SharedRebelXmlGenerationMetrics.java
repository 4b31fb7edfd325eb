package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Usage figures of rebel.xml generation. Switches are counted per action in the global
 * preferences, and the stats report them through getAdditionalMetrics.
 */
public class SharedRebelXmlGenerationMetrics {

  private static final Log log = Log.getInstance(SharedRebelXmlGenerationMetrics.class);

  private static final String KEY_PREFIX = "ide.rebel-xml.";
  static final String KEY_EXTERNAL_MODULES = KEY_PREFIX + "external-generation-count";

  public static class BuildToolCount {
    final int maven;
    final int gradle;

    public BuildToolCount(int maven, int gradle) {
      this.maven = maven;
      this.gradle = gradle;
    }
  }

  static String convertKey(RebelXmlAction action) {
    return KEY_PREFIX + "convert." + action.id;
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  public static Map<String, Object> getAvailableProjectCounts(Supplier<BuildToolCount> counter) {
    BuildToolCount count = counter.get();
    Map<String, Object> result = new HashMap<String, Object>();
    result.put(KEY_PREFIX + "projects.maven", count.maven);
    result.put(KEY_PREFIX + "projects.gradle", count.gradle);
    return result;
  }

  /**
   * Modules switched so far per action, and the modules on build tool generation at the last
   * status check; 0 for anything never recorded.
   */
  public static Map<String, Object> getAdditionalMetrics() {
    PreferencesSnapshot snapshot = prefs().snapshot();
    Map<String, Object> result = new HashMap<String, Object>();
    for (RebelXmlAction action : RebelXmlAction.values()) {
      result.put(convertKey(action), snapshot.getInt(convertKey(action), 0));
    }
    result.put(KEY_EXTERNAL_MODULES, snapshot.getInt(KEY_EXTERNAL_MODULES, 0));
    return result;
  }

  /**
   * Adds changedModules to the total of action, e.g. 2 stored plus 3 switched stores 5.
   */
  public void sendConvertMessage(RebelXmlAction action, int changedModules, Supplier<BuildToolCount> counter) {
    Preferences prefs = prefs();
    prefs.run(new PreferencesTransaction().putInt(convertKey(action), prefs.getInt(convertKey(action), 0) + changedModules));
    BuildToolCount count = counter.get();
    log.info("rebel.xml {}: {} module(s) switched; maven projects {}, gradle projects {}", action.id, changedModules, count.maven, count.gradle);
  }

  /**
   * A minute after the call, counts the agent modules on build tool generation and stores that.
   */
  public void scheduleStatusMessage(final Supplier<BuildToolCount> counter) {
    SharedScheduler.getExecutor().schedule(() -> {
      int external = 0;
      for (IdeModule module : IdeInstance.getInstance().getModules()) {
        if (module.isJRebelProject() && !module.isIdeRebelXmlGenerationType()) {
          external++;
        }
      }
      prefs().putInt(KEY_EXTERNAL_MODULES, external);
      BuildToolCount count = counter.get();
      log.info("rebel.xml status: {} module(s) on build tool generation; maven projects {}, gradle projects {}", external, count.maven, count.gradle);
    }, 1, TimeUnit.MINUTES);
  }
}
