package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.List;

/**
 * Lists the files of one configured directory.
 */
public interface FileNavigator {
  List<RebelFile> getFiles();
}
