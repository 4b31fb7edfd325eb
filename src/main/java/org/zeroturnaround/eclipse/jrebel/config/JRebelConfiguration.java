/*
 * Keeps one profile's settings in memory and mirrors them to <profile>.properties under ~/.jrebel
 * in user.home. The static profile map holds only the default profile, which is read from disk on
 * its first getProfile call. loadFromFile splits the file's keys into custom plugins, typed
 * options, bundled-plugin switches and, from whatever is left, custom properties; save writes the
 * same groups into a fresh Properties. Every option and custom property reports changes to
 * scheduleSave, which passes this object to ConfigurationSaveQueue.save except during a load.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.saas.SubscriptionTokenClient;
import org.zeroturnaround.eclipse.jrebel.saas.SubscriptionTokenEnvelop;

public class JRebelConfiguration {

  public static final String REBEL_PROPERTIES = "rebel.properties";

  private static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";

  private static final String DEFAULT_PROFILE_KEY = "jrebel";

  /**
   * Profile name to configuration; filled only by the static block below, so getProfile resolves
   * only the default key.
   */
  private static final Map<String, JRebelConfiguration> profiles = new HashMap<String, JRebelConfiguration>();

  static {
    profiles.put(DEFAULT_PROFILE_KEY, new JRebelConfiguration(DEFAULT_PROFILE_KEY));
  }

  private static final Set<String> HIDDEN_PROPERTIES = new HashSet<String>();

  static {
    HIDDEN_PROPERTIES.add(REBEL_PROPERTIES_VERSION);
  }

  private boolean initialized = false;

  private final String profileName;

  /**
   * True only inside loadFromFile, where options are set from disk; scheduleSave ignores changes
   * while it is set, so a load does not queue a save of what it just read.
   */
  private volatile boolean loading = false;

  protected volatile boolean saveScheduled = false;

  /**
   * Plugin id x enabled
   */
  private final Map<String, Boolean> pluginEnablement = new HashMap<String, Boolean>();
  private final List<CustomPlugin> customPlugins = new ArrayList<CustomPlugin>();

  private final List<Property> customProperties = new ArrayList<Property>();

  /**
   * Every option saved and loaded by key; logLevel and updateChecksEnabled are left out because
   * they store through rebelLog and disableUpdate, which are listed.
   */
  private List<Option<?>> options;

  private final Option<File> licenseFile = Option.file("rebel.license");

  private final Option<Integer> avgRedeployTime = Option.intWithDefault("rebel.stats.time", 146);

  private final Option<Boolean> statisticsEnabled = Option.boolWithDefault("rebel.stats", true);

  private final Option<Boolean> disableUpdate = Option.boolWithDefault("rebel.disable_update", false);

  private final IOption<Boolean> updateChecksEnabled = new InvertedBooleanOption(disableUpdate);

  private final Option<Boolean> usageReportingEnabled = Option.boolWithDefault("rebel.usage_reporting", true);
  
  private final Option<Boolean> excludePathPatternsEnabled = Option.boolWithDefault("rebel.exclude_paths_enabled", true);
  private final Option<String> excludePathPatterns = Option.stringWithDefault("rebel.exclude_paths", "test,tests");

  /**
   * Forced-save variant: the key is always written, with the default path when unset.
   */
  private final Option<File> logFile = Option.fileWithDefaultForceSave("rebel.log.file", new File(JRebel.getUserHomeDir(),
      "jrebel.log"));

  private final Option<String> rebelLog = Option.stringWithDefault("rebel.log", "false");

  /**
   * Maps rebel.log text to a level: "true" reads as DEBUG, "trace" as TRACE and any unknown text
   * as OFF; setting a level writes its propertyValue.
   */
  private final IOption<LogLevel> logLevel = new ComputedOption<LogLevel, String>(rebelLog) {

    @Override
    public LogLevel apply(String value) {
      return LogLevel.fromPropertyValue(value);
    }

    @Override
    public String unapply(LogLevel value) {
      return value.propertyValue;
    }

  };

  private final Option<Boolean> performanceLogging = Option.boolWithDefault("rebel.log.perf", false);

  private final Option<Boolean> consoleLogging = Option.boolWithDefault("rebel.log.stdout", true);

  /** Seconds between thread dumps in the log; 0 takes none. */
  private final Option<Integer> logThreadDumpingInterval = Option.intWithDefault("rebel.log.threaddump.interval", 0);

  /** Team URL of the License Server: its root plus the seat token. */
  private final Option<String> licenseServerUrl = Option.stringWithDefault("rebel.license.url", null);

  /** The licence source the user chose; 1 and 2 are License Server sources. */
  private final Option<Integer> preferredLicense = Option.intWithDefault("rebel.preferred.license", null);

  private final Option<Integer> offlineLeaseDuration = Option.intWithDefault("rebel.offline.lease.days", 1);

  /** Launched applications get the proxy system properties of the IDE. */
  private final Option<Boolean> passProxySettings = Option.boolWithDefault("rebel.ide.pass_proxy_settings", true);

  /** An AutoEnableState value: ask, never or always. */
  private final Option<String> autoEnableSavedForProjects = Option.stringWithDefault("rebel.ide.autoenable.projects", null);
  
  public JRebelConfiguration(String profileName) {
    this.profileName = profileName;
    // An option missing from this list is neither saved nor watched, and because load never
    // removes its key, that key would come back as a custom property.
    options = Arrays.<Option<?>> asList(
        licenseFile, avgRedeployTime, statisticsEnabled, disableUpdate, usageReportingEnabled,
        excludePathPatternsEnabled, excludePathPatterns,
        logFile, rebelLog, performanceLogging, consoleLogging, logThreadDumpingInterval, licenseServerUrl,
        preferredLicense, offlineLeaseDuration, passProxySettings, autoEnableSavedForProjects);
    for (Option option : options) {
      option.addValueChangedListener(new IValueChangedListener<Object>() {

        @Override
        public void valueChanged(IOption<Object> option) {
          scheduleSave();
        }
      });
    }
  }

  public static File getConfigurationDirectory() {
    return new File(System.getProperty("user.home"), ".jrebel");
  }

  /**
   * Same as getConfigurationDirectory: the user's .jrebel folder.
   */
  public static File getUserHomeDir() {
    return getConfigurationDirectory();
  }

  /**
   * Scratch space under the configuration directory, created when missing.
   */
  public File getTempDirectory() {
    File dir = new File(getConfigurationDirectory(), "tmp");
    dir.mkdirs();
    return dir;
  }

  /**
   * The first request loads without a plugin jar, so bundled-plugin switches are not split out
   * until init or reinit supplies one.
   */
  public static JRebelConfiguration getProfile(String profileName) {
    JRebelConfiguration profile = profiles.get(profileName);
    if (!profile.initialized) {
      profile.loadFromFile(profile.getConfigurationFile(), null);
      profile.initialized = true;
    }
    return profile;
  }

  public static JRebelConfiguration getDefault() {
    return getProfile(DEFAULT_PROFILE_KEY);
  }

  public String getCustomProperty(String key) {
    for (Property p : customProperties) {
      if (p.getKey().equals(key)) {
        return p.getValue();
      }
    }
    return null;
  }

  /**
   * Reloads from disk, replacing plugins, options and custom properties; a null jar keeps the
   * previous plugin enablement map.
   */
  public void reinit(File jrebelJarFile) {
    loadFromFile(getConfigurationFile(), jrebelJarFile);
    initialized = true;
  }

  /**
   * Reloads from disk with the selected agent's plugins, or without them while no agent is set up.
   */
  public void init() {
    reinit(JRebel.isConfigured() ? JRebel.getDefault().getJarFile() : null);
  }

  public File getConfigurationFile() {
    return new File(getConfigurationDirectory(), profileName + ".properties");
  }

  public String getValidUntil() {
    SubscriptionTokenEnvelop tokenEnvelop = SubscriptionTokenClient.readFromJavaPreferences();
    return new Date(tokenEnvelop.getProductEndTimestamp()).toString();
  }

  public Option<Integer> avgRedeployTime() {
    return avgRedeployTime;
  }

  public IOption<Boolean> statisticsEnabled() {
    return statisticsEnabled;
  }

  public IOption<Boolean> updateChecksEnabled() {
    return updateChecksEnabled;
  }

  public IOption<Boolean> usageReportingEnabled() {
    return usageReportingEnabled;
  }
  
  public IOption<Boolean> excludePathPatternsEnabled() {
    return excludePathPatternsEnabled;
  }

  public IOption<String> excludePathPattern() {
    return excludePathPatterns;
  }

  public Option<File> licenseFile() {
    return licenseFile;
  }

  public Option<File> logFile() {
    return logFile;
  }

  public String getLogDir() {
    // Falls back to the default when unset; example: /home/u/logs/jrebel.log gives /home/u/logs,
    // and a bare file name gives null.
    return logFile.getValueOrDefault().getParent();
  }

  public IOption<LogLevel> logLevel() {
    return logLevel;
  }

  public IOption<Boolean> performanceLogging() {
    return performanceLogging;
  }

  public IOption<Boolean> consoleLogging() {
    return consoleLogging;
  }

  public IOption<Integer> logThreadDumpingInterval() {
    return logThreadDumpingInterval;
  }

  public IOption<String> licenseServerUrl() {
    return licenseServerUrl;
  }

  public IOption<Integer> preferredLicense() {
    return preferredLicense;
  }

  public IOption<Integer> offlineLeaseDuration() {
    return offlineLeaseDuration;
  }

  public IOption<Boolean> passProxySettings() {
    return passProxySettings;
  }

  public IOption<String> autoEnableSavedForProjects() {
    return autoEnableSavedForProjects;
  }

  /**
   * Sets the "&lt;projectId&gt;.root" property that the ${projectId.root} paths of a rebel.xml resolve
   * through; an unchanged path is left alone.
   */
  public void addProjectPathVariable(String projectId, File root) {
    // Example: projectId "web" and root /ws/web store web.root=/ws/web.
    String key = projectId + ".root";
    String path = root.getAbsolutePath();
    for (Property p : customProperties) {
      if (p.getKey().equals(key)) {
        // An equal path is not set again, so no change reaches the property.
        if (!path.equals(p.getValue())) {
          p.setValue(path);
        }
        return;
      }
    }
    addCustomProperty(key, path);
  }

  public List<Property> getCustomProperties() {
    return customProperties;
  }

  public Property addCustomProperty(String key, String value) {
    Property property = newCustomProperty(key, value);
    scheduleSave();
    return property;
  }

  /**
   * Registers the property with a listener that schedules a save on each later change, but
   * schedules none for the addition itself, so loadFromFile can use it without queueing a save.
   */
  private Property newCustomProperty(String key, String value) {
    Property property = new Property(key, value);
    property.addValueChangedListener(new IPropertyChangedListener() {

      @Override
      public void propertyChanged(Property property) {
        scheduleSave();
      }
    });
    customProperties.add(property);
    return property;
  }

  public void removeCustomProperty(Property property) {
    customProperties.remove(property);
    scheduleSave();
  }

  public List<CustomPlugin> getCustomPlugins() {
    return customPlugins;
  }

  public void scheduleSave() {
    if (!loading) {
      ConfigurationSaveQueue.save(this);
    }
  }

  /**
   * Builds a new Properties from memory and overwrites the profile file, so a key that exists only
   * on disk is dropped unless a load turned it into a custom property.
   */
  protected void save() {
    Properties saveProps = new Properties();
    // Always written; HIDDEN_PROPERTIES keeps it out of the custom properties on the next load.
    saveProps.setProperty(REBEL_PROPERTIES_VERSION, "2");

    // Groups are written in order, so a later group wins on a shared key: a pluginEnablement entry
    // overrides a disabled plugin's false, and a custom property overrides an option with the same
    // key.
    for (Option<?> option : options) {
      option.saveIn(saveProps);
    }

    if (customPlugins.size() > 0) {
      StringBuilder rebelPlugins = new StringBuilder();
      // Example: enabled /p/a.jar and disabled /p/b.jar with id foo write
      // rebel.plugins=/p/a.jar,/p/b.jar and rebel.foo=false.
      for (CustomPlugin plug : customPlugins) {
        if (rebelPlugins.length() > 0) {
          rebelPlugins.append(",");
        }
        rebelPlugins.append(plug.file.getAbsolutePath());

        // Enabled plugins write no switch because load starts each one enabled; a disabled plugin
        // with no loaded info or id also writes none and reads back as enabled.
        if (!plug.enabled && plug.info != null && plug.info.getId() != null) {
          saveProps.setProperty("rebel." + plug.getInfo().getId(), "false");
        }
      }

      saveProps.setProperty("rebel.plugins", rebelPlugins.toString());
    }

    for (Map.Entry<String, Boolean> pluginEnabled : pluginEnablement.entrySet()) {
      saveProps.setProperty("rebel." + pluginEnabled.getKey(), pluginEnabled.getValue().toString());
    }

    if (customProperties.size() > 0) {
      for (Property prop : customProperties) {
        saveProps.setProperty(prop.getKey(), prop.getValue());
      }
    }

    try {
      File confDir = getConfigurationDirectory();
      if (!confDir.exists()) {
        confDir.mkdirs();
      }
      FileOutputStream out = new FileOutputStream(getConfigurationFile());
      try {
        saveProps.store(out, "Saved by JRebel for Eclipse");
      } finally {
        out.close();
      }
    } catch (FileNotFoundException e) {
      // Both failures are only logged; the in-memory settings stay as they are and the caller sees
      // no error.
      RebelLog.log(e);
    } catch (IOException e) {
      RebelLog.log(e);
    }
  }

  /**
   * Each recognised key is removed from props after use, so the keys left at the end become custom
   * properties; every consuming step must run before that final loop.
   */
  private void loadFromFile(File propertiesFile, File jrebelJarFile) {
    loading = true;
    try {
      Properties props = new Properties();
      // A missing file leaves props empty and a read failure is only logged; options without a key
      // then fall back to their defaults.
      if (propertiesFile.exists()) {
        try {
          FileInputStream in = new FileInputStream(propertiesFile);
          try {
            props.load(in);
          } finally {
            in.close();
          }
        } catch (Exception e) {
          RebelLog.log(e);
        }
      }

      customPlugins.clear();
      String rebelPlugins = props.getProperty("rebel.plugins");
      if (rebelPlugins != null) {
        props.remove("rebel.plugins");
        String[] customPluginsStr = rebelPlugins.split(",");
        for (String customPluginStr : customPluginsStr) {
          // Plugins start enabled; only a rebel.<id> key, with the id read from the plugin's own
          // info, can turn one off.
          CustomPlugin cp = new CustomPlugin(new File(customPluginStr), true);
          if (cp.initializeFromFile()) {
            String propKey = "rebel." + cp.getInfo().getId();
            String property = props.getProperty(propKey);
            if (property != null) {
              cp.enabled = "true".equals(property);
              props.remove(propKey);
            }
          }
          // Added even when its info could not be read, so the path survives the next save and
          // getLabel shows the file name.
          customPlugins.add(cp);
        }
      }

      for (Option<?> option : options) {
        option.loadFrom(props);
        // Removes the option's key so it is not copied into the custom properties; an absent key
        // makes this a no-op.
        props.remove(option.name);
      }

      // Without a jar, the rebel.<id> keys of bundled plugins stay in props and come back as
      // custom properties, and the previous enablement map is kept.
      if (jrebelJarFile != null) {
        pluginEnablement.clear();
        Collection<PluginInfo> infos = PluginUtil.readAllInfos(jrebelJarFile);
        for (PluginInfo info : infos) {
          if (info.getId() != null) {
            String id = info.getId();
            String propKey = "rebel." + id;

            String property = props.getProperty(propKey);
            if (property != null) {
              pluginEnablement.put(id, "true".equals(property));
              props.remove(propKey);
            }
          }
        }
      }

      Enumeration<Object> keys = props.keys();
      // Remaining keys replace the old custom properties wholesale, in the Hashtable's key order
      // rather than the file's.
      customProperties.clear();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if (!HIDDEN_PROPERTIES.contains(key))
          newCustomProperty(key, props.getProperty(key));
      }

    } finally {
      // Reset in finally so that a failure during loading cannot leave scheduleSave switched off.
      loading = false;
    }
  }

  /**
   * Live map of bundled-plugin id to enabled flag; edits made here go out with the next save but
   * do not schedule one.
   */
  public Map<String, Boolean> getPluginEnablement() {
    return pluginEnablement;
  }

}
