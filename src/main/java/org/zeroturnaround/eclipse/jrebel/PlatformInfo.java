package org.zeroturnaround.eclipse.jrebel;

import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class PlatformInfo {

  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.feature"; //$NON-NLS-1$
  private static final Log log = Log.getInstance(PlatformInfo.class);

  private static boolean versionInfoLogged = false;

  /**
   * Returns product name that is running in the IDE. Normaly is end user friendly product name, 
   *      but if can be changed.
   * Examples: "Eclipse Europa" / "JBoss IDE" / "OEPE (trial)" / "MyEclipse IDE" / "Spring Tool Suite".
   * 
   * @return the name of currently running product in IDE.
   */
  public static String getProductName() {
    try {
      String name = Platform.getProduct().getName();
      // A failure or a null name yields "nullproduct", so callers always get a non-null string.
      return name == null ? "nullproduct" : name;
    } catch (Exception e) {
      return "nullproduct";
    }
  }

  /**
   * Return the name of the IDE running product that can be appended to JVM args for
   *      specific Eclipse/IDE running detection.
   * 
   * @return the name of currently running product suitable to be used as JVM -D argument.
   */
  public static String getProductNameArgValue() {
    String productName = getProductName();
    // Spaces become underscores, e.g. "Spring Tool Suite" gives "Spring_Tool_Suite".
    return productName.replace(' ', '_');
  }

  /**
   * Returns clean (as short as possible) Eclipse version.
   * Examples: 4.4.1    3.3.2
   *
   * @return version.
   */
  public static String getVersion() {
    try {
      logVersionInfo();
      String fullVersion = null;
      // tries to find Eclipse Platform version if running under Eclipse
      String productName = getProductName();
      // Only plain Eclipse products use the platform feature version; other products use their
      // defining bundle's Bundle-Version.
      if ("Eclipse".equals(productName) || "Eclipse Platform".equals(productName)) {
        fullVersion = getPlatformVersion();
      }

      // This also falls back when the platform feature is missing, because "unknown" contains no
      // dot.
      if (fullVersion == null || fullVersion.length() == 0 || fullVersion.indexOf('.') == -1) {
        Bundle bundle = Platform.getProduct().getDefiningBundle();
        Dictionary<String, String> dict = bundle.getHeaders();
        fullVersion = dict.get("Bundle-Version");
      }

      // remove the last segment from the end of the version number
      if (fullVersion.lastIndexOf('.') > 0) {
        // e.g. "4.4.1.v_1275_R44x" becomes "4.4.1". A version that is already short loses a
        // segment too, so "4.4.1" becomes "4.4".
        fullVersion = fullVersion.substring(0, fullVersion.lastIndexOf('.'));
      }

      return fullVersion;
    } catch (Exception e) {
      // Any failure, including a missing product, yields "0.0.0".
      return "0.0.0";
    }
  }

  /**
   * Returns the full dotted version of the org.eclipse.platform feature, or "unknown" if it is not installed.
   * Examples: 4.4.1.v_1275_R44x
   *
   * @return version.
   */
  public static String getPlatformVersion() {
    return getFeatureVersion("org.eclipse.platform");
  }

  @SuppressWarnings("deprecation")
  private static void logVersionInfo() {
    if (versionInfoLogged) {
      return;
    }
    try {
      log.info("****** Platform version data ******");
      log.info("eclipse.buildId: {}", System.getProperty("eclipse.buildId"));
      Plugin p = Platform.getPlugin("org.eclipse.platform");
      log.info("plugin: {}", p);
      if (p != null) {
        log.info("org.eclipse.platform plugin Version: {}", p.getBundle().getVersion());
      }
      Bundle definingBundle = Platform.getProduct().getDefiningBundle();
      log.info("definingBundle: {}", definingBundle);
      if (definingBundle != null) {
        log.info("DefiningBundle: {}", definingBundle.getVersion());
      }
      Bundle b = Platform.getBundle("org.eclipse.platform");
      log.info("bundle: {}", b);
      if (b != null) {
        log.info("org.eclipse.platform bundle: {}", b.getVersion());
      }
      log.info("feature version: {}", getFeatureVersion("org.eclipse.platform"));
      log.info("product name: {}", getProductName());
      log.info("workspace path: {}", EclipseUtil.getWorkspaceRoot());
      log.info("****** Platform version data ******");

      log.debug("Java system properties: \n{}", getSystemProperties());
      log.debug("Eclipse bundles: \n{}", getEclipseBundles());
    } catch (Exception ex) {
      log.warn("Unable to print version info", ex);
    } finally {
      // Set after the first attempt, even a failed one, so the data is not logged again.
      versionInfoLogged = true;
    }
  }

  private static String getSystemProperties() {
    StringBuilder sb = new StringBuilder();
    Properties props = System.getProperties();
    // TreeMap sorts the properties by key so the dump reads in a stable order.
    Map<Object, Object> map = new TreeMap<Object, Object>(props);
    for (Map.Entry<Object, Object> e : map.entrySet()) {
      sb.append(e.getKey()).append("=").append(e.getValue()).append("\n");
    }
    return sb.toString();
  }

  private static String getEclipseBundles() {
    StringBuilder sb = new StringBuilder();
    for (IBundleGroupProvider p : Platform.getBundleGroupProviders()) {
      sb.append("Provider: ").append(p.getName()).append("\n");
      for (IBundleGroup group : p.getBundleGroups()) {
        sb.append("  Group: ").append(group.getIdentifier())
        .append(", version: ").append(group.getVersion())
        .append(", name: ").append(group.getName())
        .append("\n");
        for (Bundle b : group.getBundles()) {
          sb.append("    Bundle: ").append(b.getSymbolicName())
          .append(", version: ").append(b.getVersion())
          .append(", state: ").append(b.getState())
          .append("\n");
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns the version of the first bundle group, across all providers, whose identifier equals
   * featureID, or defaultValue when none matches.
   */
  public static String getFeatureVersion(String featureID, String defaultValue) {
    IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();

    for (IBundleGroupProvider provider : providers) {
      IBundleGroup[] groups = provider.getBundleGroups();
      for (IBundleGroup group : groups) {
        if (featureID.equals(group.getIdentifier())) {
          return group.getVersion();
        }
      }
    }

    return defaultValue;
  }

  public static String getFeatureVersion(String featureID) {
    return getFeatureVersion(featureID, "unknown");
  }

  public static boolean hasBundle(String id) {
    Bundle b = Platform.getBundle(id);
    if (b != null) {
      return true;
    }
    return false;
  }

  public static String getJRebelPluginVersion() {
    // A null default tells an absent feature apart from a real version.
    String version = PlatformInfo.getFeatureVersion(PLUGIN_ID, null);
    if (version != null) {
      return version;
    } else {
      // feature not installed - fall back to the bundle version
      Bundle b = Platform.getBundle("org.zeroturnaround.eclipse");
      return b.getVersion().toString();
    }
  }

  public static String getJRebelPluginNumericVersion() {
    String pluginVersion = getJRebelPluginVersion();
    // Expects at least one dot. e.g. "7.1.3.qualifier": cutting at the last dot gives "7.1.3",
    // removing the dots gives "713", and any remaining non-digits are then dropped.
    int lastDot = pluginVersion.lastIndexOf('.');
    pluginVersion = pluginVersion.substring(0, lastDot); // cut the qualifier
    pluginVersion = pluginVersion.replace(".", ""); // drop the dots
    StringBuilder sb = new StringBuilder(pluginVersion.length());
    for (int i = 0; i < pluginVersion.length(); i++) {
      char c = pluginVersion.charAt(i);
      if (c >= '0' && c <= '9') {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  public static String getTrimmedJRebelPluginVersionForRelease() {
    return normalizeVersion(getJRebelPluginVersion());
  }

  public static String normalizeVersion(String version) {
    // e.g. "7.1.3.RELEASE" gives "7.1.3", and "7.1.3.PREVIEW-02" gives "7.1.3-SNAPSHOT". In the
    // PREVIEW pattern, replaceAll takes a regex, so its leading dot matches any character.
    version = version.replace(".RELEASE", "");
    version = version.replace(".qualifier", "");
    version = version.replaceAll(".PREVIEW.*", "-SNAPSHOT");
    return version;
  }
}
