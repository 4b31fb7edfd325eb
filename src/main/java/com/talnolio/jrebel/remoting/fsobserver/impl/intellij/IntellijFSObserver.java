/*
 * Runs one daemon thread per observer. The thread rescans the configured directories and compares
 * a fingerprint per file with the previous scan, then tells the registered listeners of each
 * difference. The constructor takes the first scan on the caller's thread before the thread
 * starts, so listeners added later hear only of changes after that scan. dispose only sets a flag:
 * the thread stops at its next loop check, and events are dropped from then on.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Polls the configured directories twice a second and reports files that appeared, changed
 * (modification time or size) or disappeared since the last poll. Files present at start are the
 * baseline and are not reported.
 */
public class IntellijFSObserver implements FSFolderObserver {

  private static final Log log = Log.getInstance(IntellijFSObserver.class);

  /**
   * Copy-on-write, so listeners can be added from another thread while the poll thread iterates
   * them.
   */
  private final List<FSEventListener> listeners = new CopyOnWriteArrayList<FSEventListener>();
  private final List<File> dirs;
  /**
   * Volatile, so the poll thread sees dispose without locking.
   */
  private volatile boolean disposed;

  public IntellijFSObserver(FSController controller, Configuration conf) {
    this.dirs = conf.getDirectories();
    final Map<File, Long> baseline = scan();
    Thread thread = new Thread(() -> poll(baseline), "rebel-fs-observer");
    thread.setDaemon(true);
    thread.start();
  }

  public void addFSEventListener(FSEventListener listener) {
    listeners.add(listener);
  }

  public void dispose() {
    disposed = true;
  }

  private void poll(Map<File, Long> state) {
    try {
      while (!disposed) {
        Thread.sleep(500L);
        Map<File, Long> now = scan();
        for (Map.Entry<File, Long> e : now.entrySet()) {
          // remove both compares and takes the file out of the old state. A new file gives null,
          // which never equals a Long, so an added file is reported as fileModified too.
          if (!e.getValue().equals(state.remove(e.getKey()))) {
            fire(new ActionPair(e.getKey(), OpType.fileModified));
          }
        }
        // What is left of the old state is gone now.
        for (File deleted : state.keySet()) {
          fire(new ActionPair(deleted, OpType.fileDeleted));
        }
        // The new scan becomes the baseline; the old map, now holding only deleted files, is
        // dropped.
        state = now;
      }
    } catch (InterruptedException e) {
      log.debug("FS observer interrupted");
    }
  }

  private void fire(ActionPair action) {
    // Checked per event, so a dispose during a scan stops the notifications that follow.
    if (!disposed) {
      for (FSEventListener l : listeners) {
        l.onFSEvent(this, action);
      }
    }
  }

  private Map<File, Long> scan() {
    Map<File, Long> files = new HashMap<File, Long>();
    for (File dir : dirs) {
      scan(dir, files);
    }
    return files;
  }

  private static void scan(File file, Map<File, Long> files) {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      // listFiles gives null when a directory cannot be read; such a directory is treated as
      // empty.
      for (File child : children == null ? new File[0] : children) {
        scan(child, files);
      }
    } else if (file.isFile()) {
      // Fingerprint mixing time and size: lastModified 1000 and length 5 give 1000*31+5 = 31005.
      // The absolute key makes a file reached through two configured dirs count once.
      files.put(file.getAbsoluteFile(), file.lastModified() * 31 + file.length());
    }
  }
}
