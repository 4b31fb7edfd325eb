/*
 * Adapts the Eclipse workspace to the IdeInstance model: modules are the workspace's open
 * projects, and string settings persist in Eclipse instance-scope preferences. The nested Storage
 * is handed to the superclass at construction, and each of its reads and writes looks up the same
 * child preference node, with writes flushed straight away.
 */
package org.zeroturnaround.eclipse;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseIdeStorage extends IdeInstance {

  private static final Log log = Log.getInstance(EclipseIdeStorage.class);

  EclipseIdeStorage() {
    super(new Storage());
  }

  @Override
  public List<IdeModule> getModules() {
    // Built fresh on every call, so projects opened or closed since the last call are reflected.
    List<IdeModule> ret = new ArrayList<>();
    IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    for (IProject project : projects) {
      if (project.isOpen()) {
        ret.add(new EclipseIdeProject(project));
      }
    }
    return ret;
  }

  static final class Storage extends IdeStorage {

    // instance scope preference qualifier
    private static final String STORAGE_QUALIFIER = "com.talnolio.jrebel.eclipse.storage";

    @Override
    public String getString(String key) {
      Preferences node = node();
      // A key that was never set, or was removed, yields null.
      return node.get(key, null);
    }

    @Override
    public void setString(String key, String value) {
      Preferences node = node();
      // A null value deletes the key, so a later getString returns null again.
      if (value != null) {
        node.put(key, value);
      }
      else {
        node.remove(key);
      }
      try {
        node.flush();
      }
      catch (BackingStoreException e) {
        // A flush failure is only logged; the caller is not told that the change may not have
        // reached disk.
        log.error(e);
      }
    }

    private Preferences node() {
      // All keys share one child named "node" under the qualifier node.
      return getStorageFromPreferences().node("node");
    }

    private IEclipsePreferences getStorageFromPreferences() {
      return new InstanceScope().getNode(STORAGE_QUALIFIER);
    }

  }

}
