/*
 * Called for each file change, with the observer that saw it.
 */
package com.talnolio.jrebel.remoting.fsobserver;

public interface FSEventListener {
  void onFSEvent(FSFolderObserver source, ActionPair action);
}
