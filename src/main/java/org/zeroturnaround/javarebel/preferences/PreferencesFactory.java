package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One Preferences per folder, kept in the file FILE_NAME inside it, so every caller of the same
 * folder shares one store and its lock.
 */
public class PreferencesFactory {

  static final String FILE_NAME = "prefs.bin";

  private static final Map<File, Preferences> instances = new HashMap<File, Preferences>();

  public static synchronized Preferences getInstance(File dir) {
    File file = new File(dir, FILE_NAME).getAbsoluteFile();
    Preferences prefs = instances.get(file);
    if (prefs == null) {
      prefs = new Preferences(file);
      instances.put(file, prefs);
    }
    return prefs;
  }
}
