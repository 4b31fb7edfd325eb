/*
 * File preference stored as a path string, where the empty string stands for no file.
 */
package org.zeroturnaround.eclipse.common.options;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;

public class FilePref extends PreferenceOption<File> {

  public FilePref(IPreferenceStore prefStore, String name) {
    super(prefStore, name);
  }

  public File getDefaultValue() {
    final String value = prefStore.getDefaultString(name);
    return (value.length() > 0 ? new File(value) : null);
  }

  public File getValue() {
    final String value = prefStore.getString(name);
    return (value.length() > 0 ? new File(value) : null);
  }

  public void setValue(File value) {
    // Null is saved as the empty string, which getValue reads back as null; files are saved by
    // absolute path.
    prefStore.setValue(name, (value != null ? value.getAbsolutePath() : ""));
  }

}
