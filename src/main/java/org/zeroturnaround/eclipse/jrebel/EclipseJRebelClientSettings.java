/*
 * Supplies the JRebel client with Eclipse-specific settings: IDE and plugin versions, product
 * identity, proxy, workspace counts, agent choice and sync-on-build state. Agent selection reads
 * and writes the useGriffin preference through a short-lived PreferenceConfiguration that is
 * disposed in a finally block. getMetricsProperties extends the base metrics with the workspace
 * hash, selected feature versions, custom rebel.xml location usage and counts from several metrics
 * helpers. getInstance lazily creates and then returns one shared instance.
 */
package org.zeroturnaround.eclipse.jrebel;

import org.zeroturnaround.http.ProxyProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.enable.AutoEnableNatureMetrics;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlGenerationMetrics;
import org.zeroturnaround.eclipse.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.proxy.EclipseProxyProvider;
import org.zeroturnaround.eclipse.util.EclipseMetricsUtil;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

public class EclipseJRebelClientSettings extends JRebelClientSettings {

  /**
   * Read once at class load from a JVM system property, so starting with
   * -Drebel.ide.eclipse.disable-notifications=true turns notifications off for the whole session.
   */
  private static final boolean NOTIFICATIONS_DISABLED_ECLIPSE = Boolean.getBoolean("rebel.ide.eclipse.disable-notifications");

  private static JRebelClientSettings instance;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized JRebelClientSettings getInstance() {
    if (instance == null) {
      instance = new EclipseJRebelClientSettings();
    }
    return instance;
  }

  @Override
  public String getCoreVersion() {
    return JRebel.getDefault().getVersionString();
  }

  @Override
  public String getIdePluginVersion() {
    return PlatformInfo.getTrimmedJRebelPluginVersionForRelease();
  }

  @NotNull
  @Override
  public String getIdeName() {
    return "eclipse";
  }

  @Override
  public String getIdeProduct() {
    return PlatformInfo.getProductNameArgValue();
  }

  @Override
  public String getIdeVersion() {
    return PlatformInfo.getVersion();
  }

  @Override
  public String getIdePlatformVersion() {
    return PlatformInfo.getPlatformVersion();
  }

  @Override
  public ProxyProvider getProxyProvider() {
    return EclipseProxyProvider.getInstance();
  }

  @NotNull
  @Override
  public Product getProduct() {
    return Product.ECLIPSE;
  }

  @Override
  public boolean isNotificationsEnabled() {
    // Notifications are on only when the base setting allows them and the Eclipse system-property
    // switch is not set.
    return super.isNotificationsEnabled() && !NOTIFICATIONS_DISABLED_ECLIPSE;
  }

  @Override
  public Integer getJavaProjectsCount() {
    return EclipseUtil.getWorkspaceJavaProjectsCount();
  }

  @Override
  public Integer getJavaServersCount() {
    return EclipseUtil.getWorkspaceServersCount();
  }

  @Override
  protected void switchJRebelClientToGriffinImpl() {
    PreferenceConfiguration preferenceConfiguration = new PreferenceConfiguration();
    try {
      // The preference is written only when it is currently off, which avoids a redundant write.
      boolean isGriffinAlreadyEnabled = preferenceConfiguration.useGriffin.getValueOrDefault();
      if (!isGriffinAlreadyEnabled) {
        preferenceConfiguration.useGriffin.setValue(true);
      }
    } finally {
      // Dispose runs in finally, so the configuration is released even when reading or writing
      // throws.
      preferenceConfiguration.dispose();
    }
  }

  @Override
  public AgentSelection getAgentSelection() {
    PreferenceConfiguration preferenceConfiguration = new PreferenceConfiguration();
    try {
      // Returns GRIFFIN when the preference value, or its default, is true, and EXTERNAL
      // otherwise.
      if (preferenceConfiguration.useGriffin.getValueOrDefault()) {
        return AgentSelection.GRIFFIN;
      } else {
        return AgentSelection.EXTERNAL;
      }
    } finally {
      preferenceConfiguration.dispose();
    }
  }

  @Override
  public String getExternalAgentPath() {
    // Returns the stored path whichever agent is selected, without validating it.
    return ExternalJRebel.getPathFromPrefs();
  }

  @NotNull
  @Override
  public SyncOnBuildState isRemoteSyncOnBuild() {
    // Only the global preference is consulted.
    return PreferenceReader.isSyncOnBuildGlobal() ? SyncOnBuildState.ENABLED : SyncOnBuildState.DISABLED;
  }

  @Override
  public Map<String, Object> getMetricsProperties() {
    // Adds entries to the map from the base class, and a later put with the same key overwrites an
    // earlier one.
    Map<String, Object> props = super.getMetricsProperties();
    props.put("ide.workspace.hash", EclipseMetricsUtil.getWorkspaceLocationHash());
    props.putAll(getPluginVersions());
    props.put("ide.rebel-xml.custom-location", isUsingCustomRebelXmlLocation());
    // Reports at most five example paths.
    props.put("ide.rebel-xml.custom-location-examples", getCustomRebelXmlLocationExamples(5));
    props.putAll(SharedRebelXmlGenerationMetrics.getAdditionalMetrics());
    props.putAll(RebelXmlGenerationMetrics.getAvailableProjectCounts());
    props.putAll(AutoEnableNatureMetrics.getStatsEventMetrics());
    return props;
  }

  /**
   * LinkedHashMap keeps the keys in insertion order, and a feature that is not installed reports
   * "none".
   */
  private Map<String, String> getPluginVersions() {
    Map<String, String> map = new LinkedHashMap<>();
    map.put("ide.eclipse.plugin.jr-jee", getFeatureVersion("org.zeroturnaround.eclipse.wtp.feature"));
    map.put("ide.eclipse.plugin.jr-maven", getFeatureVersion("org.zeroturnaround.eclipse.m2e.feature"));
    map.put("ide.plugins.maven", getFeatureVersion("org.eclipse.m2e.feature"));
    map.put("ide.plugins.gradle", getFeatureVersion("org.eclipse.buildship"));
    map.put("ide.eclipse.plugin.jst", getFeatureVersion("org.eclipse.jst.enterprise_ui.feature"));
    return map;
  }

  private String getFeatureVersion(String featureId) {
    return PlatformInfo.getFeatureVersion(featureId, "none");
  }

  /**
   * Returns true at the first JRebel project with a custom rebel.xml directory, and false when
   * there are no JRebel projects.
   */
  private boolean isUsingCustomRebelXmlLocation() {
    for (JRebelProject project : ProjectModel.getJRebelProjects()) {
      Boolean isUsingCustomLocation = project.hasCustomXmlDirectory().get(project.getProject());
      if (isUsingCustomLocation) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects custom directory paths in ProjectModel order and stops once number paths are
   * gathered; for example, with number 5 and seven such projects, only the first five are
   * returned.
   */
  private List<String> getCustomRebelXmlLocationExamples(int number) {
    List<String> res = new ArrayList<>();
    for (JRebelProject project : ProjectModel.getJRebelProjects()) {
      Boolean isUsingCustomLocation = project.hasCustomXmlDirectory().get(project.getProject());
      if (!isUsingCustomLocation) {
        continue;
      }
      res.add(project.customXmlDirectoryPath().get(project.getProject()));
      if (res.size() >= number) {
        break;
      }
    }
    return res;
  }
}
