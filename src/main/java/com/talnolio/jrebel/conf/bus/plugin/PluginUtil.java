/*
 * Collects descriptive information about JRebel plugins packaged as jars. readAllInfos walks the
 * plugins/ entries of a jrebel.jar and hands each nested jar to readInfo, then applies flags from
 * plugins/plugin.properties in postProcess. readInfo loads the jar into a ZipClassLoader, takes
 * the plugin class name from the manifest, instantiates that class and copies its getters into a
 * PluginInfoImpl. Expected problems with a jar are reported as IllegalArgumentException, and
 * isJRebelPlugin turns any failure into false.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.zip.ZipEntryCallback;
import com.talnolio.zip.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.javarebel.Plugin;

/**
 * Helper functions for JRebel plugins.
 */
public class PluginUtil {

  /**
   * Manifest main attribute whose value is the plugin's implementation class name.
   */
  private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";

  /**
   * Reads the information of all the installed plugins from the specified jrebel.jar.
   */
  public static Collection<PluginInfo> readAllInfos(File rebelJar) {
    if (rebelJar == null)
      throw new IllegalArgumentException("jrebel.jar must be provided");

    final Collection<PluginInfo> result = new ArrayList<PluginInfo>();
    // One-element array so the anonymous callback can hand back the loaded properties, since a
    // local captured by an inner class must be final.
    final Properties[] props = new Properties[1];

    ZipUtil.iterate(rebelJar, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (name.startsWith("plugins/")) {
          if ("plugins/plugin.properties".equals(name)) {
            props[0] = loadProperties(in);
          } else if (name.endsWith(".jar")) {
            // For example "plugins/foo.jar" becomes "foo.jar".
            String jarName = name.substring("plugins/".length());
            try {
              // A broken nested jar is logged and skipped, so one bad plugin does not hide the
              // others.
              PluginInfo info = readInfo(in, jarName);
              result.add(info);
            } catch (Throwable t) {
              RebelLog.log(t);
            }
          }
        }
      }
    });

    // Runs after the whole archive has been walked, so the properties apply whether
    // plugin.properties comes before or after the plugin jars.
    postProcess(result, props[0]);

    return result;
  }

  /**
   * Tests if the specified file is a JRebel plugin.
   */
  public static boolean isJRebelPlugin(File file) throws Exception {
    if (file == null || !file.isFile() || !file.canRead())
      return false;

    InputStream in = null;
    // Any failure while reading, loading or instantiating the plugin counts as "not a plugin",
    // including errors that are not IllegalArgumentException.
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      readInfo(in, file.getName());
    } catch (IllegalArgumentException e) {
      return false;
    } catch (Throwable e) {
      return false;
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {
        }
    }

    return true;
  }

  public static PluginInfo readInfo(InputStream in, String jarName) {
    // The parent is the loader of Plugin, so the plugin's reference to Plugin resolves to the same
    // Class object and the isAssignableFrom check below can succeed.
    ZipClassLoader cl = new ZipClassLoader(in, Plugin.class.getClassLoader());

    InputStream manifest = cl.findResourceAsStream("META-INF/MANIFEST.MF");
    if (manifest == null)
      throw new IllegalArgumentException("Could not find manifest");

    String pluginClassName = getPluginClassNameFromManifest(manifest);

    Class<Plugin> klass;
    try {
      klass = cl.findClass(pluginClassName);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    }

    if (!Plugin.class.isAssignableFrom(klass))
      throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);

    Object instance;
    try {
      // Needs an accessible no-argument constructor, and runs the plugin's constructor code.
      instance = klass.newInstance();
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not create instance of plugin class '" + pluginClassName + "'", e);
    }
    Plugin plugin = (Plugin) instance;

    PluginInfoImpl info = new PluginInfoImpl();

    info.setJarName(jarName);
    info.setClassName(pluginClassName);

    readInfo(plugin, info);

    return info;
  }

  private static String getPluginClassNameFromManifest(InputStream in) {
    Manifest mf = readManifest(in);

    Attributes attrs = mf.getMainAttributes();
    if (attrs == null)
      throw new IllegalArgumentException("Main attributes not found in manifest");

    String implementationTitle = attrs.getValue("Implementation-Title");
    // Rejects the JRebel agent jar itself, recognised by its Implementation-Title.
    if ("JRebel".equals(implementationTitle))
      throw new IllegalArgumentException("JRebel agent provided instead of plugin");

    String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);
    if (pluginClassName == null)
      throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");

    return pluginClassName;
  }

  /**
   * The stream is closed in every case, whether or not parsing succeeds.
   */
  private static Manifest readManifest(InputStream in) {
    try {
      return new Manifest(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not read manifest from", e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  private static void readInfo(Plugin plugin, PluginInfoImpl info) {
    try {
      String id = plugin.getId();
      if (id == null)
        throw new IllegalArgumentException("Plugin have no ID");

      info.setId(id);
    } catch (AbstractMethodError e) {
      throw new IllegalArgumentException("Plugin class does not have a getId() method");
    }

    // getId() is the only required method, the others may be missing.
    try {
      info.setName(plugin.getName());
    } catch (AbstractMethodError e) {
    }
    try {
      info.setDescription(plugin.getDescription());
    } catch (AbstractMethodError e) {
    }
    try {
      info.setAuthor(plugin.getAuthor());
    } catch (AbstractMethodError e) {
    }
    try {
      info.setWebsite(plugin.getWebsite());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setSupportedVersions(plugin.getSupportedVersions());
    } catch (AbstractMethodError e) {
    }
    try {
      info.setTestedVersions(plugin.getTestedVersions());
    } catch (AbstractMethodError e) {
    }
  }

  /**
   * Each property key is a plugin id, and its value is a space-separated list of flags. For
   * example, "false core x" sets enabledByDefault to false and corePlugin to true, and then looks
   * up "x" as a category.
   */
  private static void postProcess(Collection<PluginInfo> infos, Properties props) {
    if (props == null)
      return;

    // Any failure ends processing silently, and infos changed before it keep their changes.
    try {
      for (Iterator<PluginInfo> it = infos.iterator(); it.hasNext(); ) {
        PluginInfoImpl info = (PluginInfoImpl) it.next();
        String value = props.getProperty(info.getId());
        if (value != null) {
          String[] tokens = StringUtils.split(value, ' ');
          Set<String> values = new HashSet<String>(Arrays.asList(tokens));

          if (values.remove("true"))
            info.setEnabledByDefault(true);
          // If both "true" and "false" are present, "false" wins because it is applied last.
          if (values.remove("false"))
            info.setEnabledByDefault(false);
          if (values.remove("core"))
            info.setCorePlugin(true);
          // Only one leftover token is tried as a category; when several remain, HashSet iteration
          // order decides which one.
          if (values.size() > 0) {
            String s = values.iterator().next();
            Item category = parseCategory(s);
            if (category != null)
              info.setCategory(category);
          }
          // Removing through the iterator drops lr-only plugins from the result while the loop is
          // still running.
          if (values.remove("lr-only"))
            it.remove();
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Returns the PluginCategory.ALL entry whose id equals str exactly, or null when none matches,
   * which leaves the category unset.
   */
  private static Item parseCategory(String str) {
    Item[] categories = PluginCategory.ALL;
    for (int i = 0; i < categories.length; i++) {
      Item item = categories[i];
      if (item.getId().equals(str))
        return item;
    }
    return null;
  }

  /**
   * Returns null instead of throwing when reading fails, and postProcess treats null as "no
   * overrides".
   */
  private static Properties loadProperties(InputStream is) {
    Properties result = null;
    try {
      Properties props = new Properties();
      props.load(is);
      result = props;

    } catch (Throwable t) {
    }
    return result;
  }

}
