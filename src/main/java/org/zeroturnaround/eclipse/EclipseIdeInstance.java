/*
 * Describes the running Eclipse IDE to the shared code. Its modules are all workspace projects,
 * converted by EclipseUtil, and its key/value storage lives in instance-scope Eclipse preferences
 * under a fixed qualifier, inside a child node named "node". Storage reads return null for a
 * missing key. Each write flushes immediately, and setting null deletes the key.
 */
package org.zeroturnaround.eclipse;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseIdeInstance extends IdeInstance {

    private static final Log log = Log.getInstance(EclipseIdeInstance.class);

    /**
     * Package-private, because the instance is created by
     * EclipseCommonStartup.createAndGetIdeInstance.
     */
    EclipseIdeInstance() {
        super(new Storage());
    }

    @Override
    public List<IdeModule> getModules() {
        return EclipseUtil.toIdeModules(Arrays.asList(EclipseUtil.getAllProjects()));
    }

    static final class Storage extends IdeStorage {
        private static final String STORAGE_QUALIFIER = "com.talnolio.jrebel.eclipse.storage";

        @Override
        public String getString(String key) {
            Preferences node = node();
            return node.get(key, null);
        }

        @Override
        public void setString(String key, String value) {
            Preferences node = node();
            // A null value removes the key, so a later getString returns null just as for a key
            // never set.
            if (value != null) {
                node.put(key, value);
            } else {
                node.remove(key);
            }
            try {
                // Flushes after every write so the value is persisted at once. If the flush fails,
                // the error is only logged and the change may not reach disk.
                node.flush();
            } catch (BackingStoreException e) {
                log.error(e);
            }
        }

        private Preferences node() {
            return getStorageFromPreferences().node("node");
        }

        private IEclipsePreferences getStorageFromPreferences() {
            return new InstanceScope().getNode(STORAGE_QUALIFIER);
        }
    }
}
