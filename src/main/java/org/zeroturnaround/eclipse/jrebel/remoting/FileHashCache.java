package org.zeroturnaround.eclipse.jrebel.remoting;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.jrebel.client.logger.Log;

public class FileHashCache {

	private static final Log log = Log.getInstance(FileHashCache.class);
	
	public final static QualifiedName QN_HASHCACHE = new QualifiedName("org.zeroturnaround.eclipse.remoting", "fileHashCache"); //$NON-NLS-1$
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, String> getProjectCache(IProject project) {
		try {
			Map<String, String> cache = (Map) project.getSessionProperty(QN_HASHCACHE);
			if (cache == null) {
				cache = new HashMap<String, String>();
				setProjectCache(project, cache);
			}
			return cache;
		} catch (Exception e) {} //Eclipse throws a NullPointerException without a hint what's wrong if project is closed.
		// not very nice if we don't have any event listener in place to remove project from the cache. If project is closed and
		// then reopened we get a new Map every time and that's not very effective.
		return new WeakHashMap<String, String>();
	}

	public static void setProjectCache(IProject project,
			Map<String, String> cache) {
		try {
			project.setSessionProperty(QN_HASHCACHE, cache);
		} catch (CoreException e) {
			log.error("Failed to set up project hash cache", e);
		}
	}

	public static void clearProjectCache(IProject project) {
		try {
			// Removing the property makes the next getProjectCache call start with an empty map.
			project.setSessionProperty(QN_HASHCACHE, null);
		} catch (CoreException e) {
			log.error("Failed to clear project hash cache", e);
		}
	}
}
