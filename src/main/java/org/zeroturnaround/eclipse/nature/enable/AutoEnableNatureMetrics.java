/*
 * Reports auto-enable events and keeps their counters in the shared preferences. sendEvent builds
 * one IdeProjectConfig message for a batch of projects and sends it through a throttling
 * interceptor. That interceptor allows ten sends per window, and the window restarts once a day
 * has passed since its last reset. updateCountPrefs raises a running total and stamps the last
 * enable time. getStatsEventMetrics reads both back for pilot users only, together with the
 * current auto-enable setting.
 */
package org.zeroturnaround.eclipse.nature.enable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.util.EclipseMetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptorChain;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Sends project configuration events
 * for multiple projects at once.
 */
public class AutoEnableNatureMetrics {

  private static final String PREFS_KEY_LAST_RESET_TIME = "ide.project.throttle.last-reset-time";
  private static final String PREFS_KEY_SEND_COUNT_SINCE_RESET = "ide.project.throttle.send-count-since-reset";

  private static final String PREFS_KEY_PROJECTS_UPDATED_TOTAL = "ide.project.auto-enable-count";
  private static final String PREFS_KEY_LAST_PROJECT_UPDATE_TIME = "ide.project.auto-enable-time";

  private final Metrics metrics = IdeMetricsInstance.getInstance();
  private final Preferences preferences = PreferencesWrapper.getInstance().getPrefs();


  AutoEnableNatureMetrics() {
  }


  void sendEvent(List<EclipseIdeProject> projects) {
    // A new interceptor is made for every send, but its counters live in the preferences, so
    // throttling carries across instances and restarts.
    MessageInterceptor interceptor = new ThrottlingInterceptor();
    MessageBuilder messageBuilder = new IdeProjectConfigMessageBuilder(projects);
    metrics.sendMessage(messageBuilder, Collections.singletonList(interceptor));
  }


  public static Map<String, Object> getStatsEventMetrics() {
    if (!AutoEnableNaturePilot.isInPilot()) {
      return Collections.emptyMap();
    }
    Map<String, Object> result = new HashMap<>();

    PreferencesSnapshot snapshot = PreferencesWrapper.getInstance().getPrefs().snapshot();
    // Missing keys read as 0. A 0 timestamp is stored in the map as null rather than a formatted
    // date, so "never enabled" is reported as null.
    result.put(PREFS_KEY_PROJECTS_UPDATED_TOTAL, snapshot.getInt(PREFS_KEY_PROJECTS_UPDATED_TOTAL, 0));

    String lastEnableTimestampString = null;
    long lastEnableTimestamp = snapshot.getLong(PREFS_KEY_LAST_PROJECT_UPDATE_TIME, 0);
    if (lastEnableTimestamp > 0) {
      lastEnableTimestampString = MetricsUtil.toMixPanelDateFormat(lastEnableTimestamp);
    }
    result.put(PREFS_KEY_LAST_PROJECT_UPDATE_TIME, lastEnableTimestampString);
    result.put("ide.autoenable", getPropertyState());

    return result;
  }

  @NotNull
  private static String getPropertyState() {
    return AutoEnableState.fromConfig().propertyValue;
  }


  void updateCountPrefs() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    // Adds one to the stored total, so 4 becomes 5, and stamps the current time in the same
    // transaction.
    preferences.run(new PreferencesTransaction()
      .putInt(PREFS_KEY_PROJECTS_UPDATED_TOTAL, snapshot.getInt(PREFS_KEY_PROJECTS_UPDATED_TOTAL, 0) + 1)
      .putLong(PREFS_KEY_LAST_PROJECT_UPDATE_TIME, System.currentTimeMillis())
    );
  }



  protected class ThrottlingInterceptor implements MessageInterceptor {

    public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
      PreferencesSnapshot beforeSendPrefsSnapshot = preferences.snapshot();

      long lastResetTime = beforeSendPrefsSnapshot.getLong(PREFS_KEY_LAST_RESET_TIME, 0);
      // With no stored reset time, 0 plus one day is already past, so the first send opens a new
      // window. A reset sets the count to 0 before this message is sent, and this message then
      // counts as 1.
      if (lastResetTime + TimeUnit.DAYS.toMillis(1) <= System.currentTimeMillis()) {
        preferences.run(new PreferencesTransaction()
          .putLong(PREFS_KEY_LAST_RESET_TIME, System.currentTimeMillis())
          .putInt(PREFS_KEY_SEND_COUNT_SINCE_RESET, 0)
        );
      } else if (beforeSendPrefsSnapshot.getInt(PREFS_KEY_SEND_COUNT_SINCE_RESET, 0) >= 10) {
        // If 10 or more events were sent since the last daily reset, do not send anything.
        return;
      }
      chain.send(message);
      // The counter grows only after chain.send returns. If the send throws, the exception
      // propagates and the count is unchanged.
      preferences.putInt(
        PREFS_KEY_SEND_COUNT_SINCE_RESET,
        preferences.getInt(PREFS_KEY_SEND_COUNT_SINCE_RESET, 0) + 1
      );
    }
  }


  protected static class IdeProjectConfigMessageBuilder implements MessageBuilder {

    private final List<EclipseIdeProject> projects;

    public IdeProjectConfigMessageBuilder(List<EclipseIdeProject> projects) {
      this.projects = projects;
    }

    public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
      return new ReportMessage(MessageType.IdeProjectConfig, info)
        .add("project-type", "web")
        .add("project-enabled", true)
        .add("project.count", projects.size())
        .add("source", "auto-enable")
        .add("workspace", EclipseMetricsUtil.getWorkspaceLocationHash())
        // if there is only one project, send its information as well
        .addIfNotNull("project-name", projects.size() == 1
          ? EclipseMetricsUtil.getNameHash(projects.get(0).getEclipseProject())
          : null);
    }
  }

}
