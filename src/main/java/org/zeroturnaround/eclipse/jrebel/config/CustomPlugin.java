/*
 * Holds one plugin file, its enabled flag and the info read from it; callers load the info with
 * initializeFromFile, and getLabel falls back from the info's name to its id to the file name.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;

import org.zeroturnaround.eclipse.RebelLog;

public class CustomPlugin {

  public File file;

  public boolean enabled;

  public PluginInfo info;

  public CustomPlugin(File file, boolean enabled) {
    this.file = file;
    this.enabled = enabled;
  }

  /**
   * @return false if failed loading.
   */
  public boolean initializeFromFile() {
    try {
      FileInputStream in = new FileInputStream(file);
      try {
        info = PluginUtil.readInfo(in, file.getName());
      } finally {
        in.close();
      }
      if (info != null)
        return true;
    } catch (Exception e) {
      // Any failure, including a missing file, is logged and reported as false; info is left as it
      // was, which is null on a first failed call.
      RebelLog.log(e);
    }
    return false;
  }

  /**
   * @return null if the plugin info has not been loaded.
   */
  public PluginInfo getInfo() {
    return info;
  }

  public String getLabel() {
    if (info != null) {
      String name = info.getName();
      String id = info.getId();
      if (name != null) {
        return name;
      } else if (id != null) {
        return id;
      }
    }
    return file.getName();
  }
}
