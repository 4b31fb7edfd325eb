/*
 * Default client settings that report no IDE, project or proxy details and remote sync as
 * disabled, for subclasses to override per IDE. Its static methods persist install state through
 * the shared PreferencesWrapper: the first-install time, the EULA flag, and the recently and
 * newest installed versions. The two versions are stored as strings and parsed back into Version.
 * It is also a ProxyProvider that by default offers no proxy for any URL.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class JRebelClientSettings implements ProxyProvider {
  public static final String PROPERTY_REBEL_ENV_IDE = "rebel.env.ide";
  public static final String PROPERTY_REBEL_ENV_IDE_PRODUCT = "rebel.env.ide.product";
  public static final String PROPERTY_REBEL_ENV_IDE_VERSION = "rebel.env.ide.version";
  public static final String PROPERTY_REBEL_VERSION = "rebel.version";
  public static final String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";

  /**
   * Preference keys for the static accessors below; unlike the public keys, they are read and
   * written only in this class.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";

  /**
   * Recently installed JRebel version.
   */
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
  /**
   * The newest JRebel version ever installed by user.
   */
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

  /**
   * Read once when the class loads, so later changes to the setting are not seen by
   * isNotificationsEnabled; it defaults to false, which leaves notifications on.
   */
  private static final boolean NOTIFICATIONS_DISABLED = RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);

  public enum Product {
    ECLIPSE, INTELLIJ, NETBEANS, JDEVELOPER
  }

  public static enum AgentSelection {
    GRIFFIN,
    LEGACY,
    EXTERNAL
  }

  public enum SyncOnBuildState {
    ENABLED, DISABLED
  }

  /**
   * The base implementation knows no properties and returns null for every key.
   */
  public String getProperty(String key){ return null; }

  /**
   * Defaults to the legacy core with an empty version string, unlike most getters here, which
   * return null.
   */
  public CoreType getCoreType() { return CoreType.LEGACY; }

  public String getCoreVersion() { return ""; }

  public String getIdePluginVersion() { return null; }

  public String getIdeName() { return null; }

  public String getIdeProduct() { return null; }

  public String getIdeVersion() { return null; }

  public String getIdePlatformVersion() { return null; }

  public Integer getJavaProjectsCount() { return null; }

  public Integer getJavaServersCount() { return null; }

  public String getExternalAgentPath() { return null; }

  @Nullable
  public ProxyProvider getProxyProvider() { return null; }

  @NotNull
  public SyncOnBuildState isRemoteSyncOnBuild() { return SyncOnBuildState.DISABLED; }

  /**
   * A new mutable map on each call, for subclasses to add their entries to.
   */
  public Map<String, Object> getMetricsProperties() { return new LinkedHashMap<>(); }

  /**
   * Only the first call records the current time; once the preference is present, later calls
   * leave it unchanged, so the value marks the earliest recorded call.
   */
  public static void setFirstInstallTimestamp() {
    LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
    if (!firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }

  /**
   * Returns false when no flag has been stored, since false is the preference default.
   */
  public static boolean getEulaFlag() {
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  /**
   * Null until setIdeRecentInstalledVersion has stored a value; the stored string is what
   * Version.toString produced, parsed back by the Version constructor.
   */
  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  /**
   * Null until setFirstInstallTimestamp has run; otherwise milliseconds since the epoch as given
   * by System.currentTimeMillis.
   */
  @Nullable
  public static Long getFirstInstallTimestamp() {
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null).getValue();
  }

  /**
   * ProxyProvider lookup; the base returns null for every URL, so callers get no proxy settings
   * from it.
   */
  @Nullable
  public ProxySettings getProxyFor(@NotNull URL url) {
    return null;
  }

  @Nullable
  public Product getProduct() {
    return null;
  }

  public boolean isNotificationsEnabled() {
    return !NOTIFICATIONS_DISABLED;
  }

  /**
   * Public entry that delegates to the protected hook, which does nothing unless a subclass
   * overrides it.
   */
  public void switchJRebelClientToGriffin() {
    switchJRebelClientToGriffinImpl();
  }

  protected void switchJRebelClientToGriffinImpl() {
  }

  @Nullable
  public AgentSelection getAgentSelection() {
    return null;
  }
}
