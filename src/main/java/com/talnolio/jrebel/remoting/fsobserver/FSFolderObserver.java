package com.talnolio.jrebel.remoting.fsobserver;

/**
 * Watches the configured folders of a module and reports file changes to its listeners.
 */
public interface FSFolderObserver {
  void addFSEventListener(FSEventListener listener);

  void dispose();
}
