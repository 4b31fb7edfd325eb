package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A module's remote configuration: the module id from rebel-remote.xml and the directories mapped
 * in rebel.xml.
 */
public class Configuration {

  private final String moduleId;
  private final List<Dir> dirs;

  public Configuration(String moduleId, List<Dir> dirs) {
    this.moduleId = moduleId;
    this.dirs = dirs;
  }

  public String getModuleId() {
    return moduleId;
  }

  public List<Dir> getDirs() {
    return dirs;
  }

  public List<File> getDirectories() {
    List<File> result = new ArrayList<File>();
    for (Dir dir : dirs) {
      result.add(new File(dir.getAbsolutePath()));
    }
    return result;
  }

  /**
   * The first directory that holds the file and whose patterns let it through decides its remote
   * path. Null when no directory takes the file.
   */
  public RebelFile toRebelFile(Source source) {
    for (Dir dir : dirs) {
      String relative = dir.relativize(source.getPath());
      if (relative != null && dir.matchesPattern(dir.calculateRemotePath(relative))) {
        return new RebelFile(source, dir.calculateRemotePath(relative), dir);
      }
    }
    return null;
  }
}
