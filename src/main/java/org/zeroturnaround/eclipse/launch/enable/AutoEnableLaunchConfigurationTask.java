/*
 * Automatically enables JRebel for standalone launch configurations when the
 * "rebel.ide.autoenable_run_config" setting is true. start() runs a one-time pass over all bound
 * configurations on the shared executor. That pass is skipped if IDE storage shows it already ran
 * or any configuration already has JRebel enabled. enableJRebelForNewLaunchConfig handles a single
 * new configuration without those two checks. Each enabled configuration gets a metrics event and
 * a per-configuration marker attribute, and the enabled-count and time preferences are updated.
 */
package org.zeroturnaround.eclipse.launch.enable;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.eclipse.api.JRebelIntegration;
import org.zeroturnaround.eclipse.launching.launchconfig.BoundRebelLaunchConfig;
import org.zeroturnaround.eclipse.util.EclipseMetricsUtil;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class AutoEnableLaunchConfigurationTask {
  
  private static final Log log = Log.getInstance(AutoEnableLaunchConfigurationTask.class);

  /**
   * Evaluated once when the class is initialized; later changes to the setting are not seen by
   * start() or enableJRebelForNewLaunchConfig.
   */
  private static final boolean ENABLED = RebelConf.getBooleanOrDefault("rebel.ide.autoenable_run_config", false);
  private static final String KEY_HAS_RAN_AUTOENABLE_LAUNCH_CONFIG = "com.talnolio.jrebel.autoenable.launchconfig.HasEnabledStandalone";
  private static final String KEY_HAS_RAN_AUTOENABLE_WORKSPACE = "com.talnolio.jrebel.autoenable.launchconfig.workspace.HasEnabledStandalone";

  private AutoEnableLaunchConfigurationTask() { }

  public static void start() {
    if (ENABLED) {
      // The pass runs asynchronously on the shared executor, so start() returns before any
      // configuration is touched.
      SharedScheduler.getExecutor().execute(new AutoEnableLaunchConfigurationTask()::autoEnableJRebelForWorkspaceLaunchConfigs);
    } else {
      log.info("Feature disabled");
    }
  }

  private void autoEnableJRebelForWorkspaceLaunchConfigs() {
    try {
      List<BoundRebelLaunchConfig> rebelLaunchConfigs = JRebelIntegration.getBoundRebelLaunchConfigurations();
      if (shouldAutoEnable(rebelLaunchConfigs)) {
        convertStandaloneLaunchConfigurations(rebelLaunchConfigs);
      }
    } catch (Exception e) {
      log.error("Failed to convert launch configurations", e);
    } finally {
      log.info("Autoenable for launch configurations finished");
      // Set in finally, so the flag is stored even when the pass was skipped or threw, and later
      // passes return early in shouldAutoEnable.
      IdeInstance.getInstance().storage().setProperty(KEY_HAS_RAN_AUTOENABLE_WORKSPACE, true);
    }
  }

  private boolean shouldAutoEnable(List<BoundRebelLaunchConfig> rebelLaunchConfigs) {
    log.info("Current workspace: {}", EclipseUtil.getWorkspaceRoot());
    boolean hasRunAlready = IdeInstance.getInstance().storage().getProperty(KEY_HAS_RAN_AUTOENABLE_WORKSPACE, false);
    if (hasRunAlready) {
      log.debug("Has ran autoenable before");
      return false;
    }
    // One configuration that already has JRebel enabled skips the whole pass; an empty list passes
    // this check and the conversion loop then does nothing.
    if (anyHaveJRebelEnabled(rebelLaunchConfigs)) {
      log.info("At least one launch configuration has JRebel enabled, skipping autoenable");
      return false;
    }
    return true;
  }

  private void convertStandaloneLaunchConfigurations(List<BoundRebelLaunchConfig> rebelLaunchConfigs) {
    int autoEnabledCount = 0;
    for (BoundRebelLaunchConfig config: rebelLaunchConfigs) {
      boolean enabled = enableJRebelIfSupported(config);
      if (enabled) {
        autoEnabledCount++;
      }
    }
    // Preferences are written only when something was enabled. Example: five configurations, two
    // enabled, adds 2 to the stored count.
    if (autoEnabledCount > 0) {
      updateCountPrefs(autoEnabledCount);
    }
  }

  public static void enableJRebelForNewLaunchConfig(ILaunchConfiguration config) {
    if (ENABLED) {
      // A null result means the configuration could not be bound, and nothing happens.
      BoundRebelLaunchConfig rebelLaunchConfig = JRebelIntegration.tryToCreateBoundRebelLaunchConfig(config);
      if (rebelLaunchConfig != null) {
        boolean enabled = enableJRebelIfSupported(rebelLaunchConfig);
        if (enabled) {
          updateCountPrefs(1);
        }
      }
    }
  }

  /**
   * Returns true only after enabling. Configurations already enabled, already marked or not
   * standalone are skipped, and a CoreException is logged and counted as not enabled.
   */
  private static boolean enableJRebelIfSupported(BoundRebelLaunchConfig rebelLaunchConfig) {
    try {
      if (rebelLaunchConfig.isJRebelEnabled()) {
        log.debug("Skipping autoenable. JRebel already enabled for launch configuration {}", rebelLaunchConfig.launchable);
        return false;
      }
      if (alreadyConverted(rebelLaunchConfig)) {
        log.debug("Skipping autoenable. Have already autoenabled launch configuration {}", rebelLaunchConfig.launchable);
        return false;
      }
      if (!rebelLaunchConfig.isStandaloneType()) {
        log.debug("Skipping autoenable. Non-standalone launch configuration {}", rebelLaunchConfig.launchable);
        return false;
      }
      log.info("Will enable JRebel for launch configuration {}", rebelLaunchConfig.launchable);
      enableJRebel(rebelLaunchConfig);
      return true;
    } catch (CoreException e) {
      log.error("Failed to autoenable launch configuration {}.", rebelLaunchConfig.launchable, e);
      return false;
    }
  }

  /**
   * The finally block writes the marker attribute and saves even when enabling or sending fails,
   * so a failed configuration is not tried again. The exception still reaches
   * enableJRebelIfSupported.
   */
  private static void enableJRebel(BoundRebelLaunchConfig rebelLaunchConfig) throws CoreException {
    try {
      rebelLaunchConfig.setJRebelEnabled(true);
      sendEvent(rebelLaunchConfig);
    } finally {
      ILaunchConfigurationWorkingCopy workingCopy = rebelLaunchConfig.getWorkingCopy();
      workingCopy.setAttribute(KEY_HAS_RAN_AUTOENABLE_LAUNCH_CONFIG, true);
      rebelLaunchConfig.saveWorkingCopy(workingCopy);
    }
  }

  private static void sendEvent(BoundRebelLaunchConfig rebelLaunchConfig) {
    IdeMetricsInstance.getInstance().sendMessage(createMessageBuilder(rebelLaunchConfig));
  }
  
  private static MessageBuilder createMessageBuilder(final BoundRebelLaunchConfig rebelLaunchConfig) {
    return new MessageBuilder() {
      @Override
      public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jrebelMetadata) {
        // The project name and workspace location are sent only as hashes from EclipseMetricsUtil.
        return new ReportMessage(MessageType.IdeAgentConfig, licenseInfo)
            .add("agent-enabled", true)
            .add("project-type", "standalone")
            .add("project-name", EclipseMetricsUtil.getHash(getProjectName(rebelLaunchConfig)))
            .add("source", "auto-enable")
            .add("workspace", EclipseMetricsUtil.getWorkspaceLocationHash());
      }
    };
  }

  private static String getProjectName(BoundRebelLaunchConfig rebelLaunchConfig) {
    try {
      // Same key as IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME; "unknown" is used when
      // the attribute is missing or cannot be read.
      return rebelLaunchConfig.launchable.getAttribute("org.eclipse.jdt.launching.PROJECT_ATTR", "unknown");
    } catch (CoreException e) {
      return "unknown";
    }
  }

  private static void updateCountPrefs(int autoEnabledCount) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // Read-modify-write of the stored count, defaulting to 0. Example: stored 3 plus 2 enabled
    // stores 5, with the current time in milliseconds.
    prefs.run(new PreferencesTransaction()
        .putLong(
            "ide.agent.auto-enable-count",
            prefs.getLong("ide.agent.auto-enable-count", 0L) + autoEnabledCount
        )
        .putLong("ide.agent.auto-enable-time", System.currentTimeMillis())
    );
  }

  private static boolean alreadyConverted(BoundRebelLaunchConfig rebelLaunchConfig) throws CoreException {
    // Configurations never converted lack the attribute and read as false.
    return rebelLaunchConfig.launchable.getAttribute(KEY_HAS_RAN_AUTOENABLE_LAUNCH_CONFIG, false);
  }

  private static boolean anyHaveJRebelEnabled(List<BoundRebelLaunchConfig> rebelLaunchConfigs) {
    for (BoundRebelLaunchConfig rebelLaunchConfig: rebelLaunchConfigs) {
      // Stops at the first enabled configuration; an empty list returns false.
      if (rebelLaunchConfig.isJRebelEnabled()) {
        return true;
      }
    }
    return false;
  }
}
