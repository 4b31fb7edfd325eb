package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the plain file system, either under a base directory or in one configured Dir.
 */
public class FileSystemBasedNavigator implements FileNavigator {

  private final File baseDir;
  private final Dir dir;

  public FileSystemBasedNavigator(File baseDir) {
    this.baseDir = baseDir;
    this.dir = null;
  }

  public FileSystemBasedNavigator(Dir dir) {
    this.baseDir = new File(dir.getAbsolutePath());
    this.dir = dir;
  }

  /**
   * Every file under the given path, depth first.
   */
  public List<Source> getFiles(String absolutePath) {
    List<File> files = new ArrayList<File>();
    collect(new File(absolutePath), files);
    List<Source> result = new ArrayList<Source>();
    for (File f : files) {
      result.add(new FileSource(baseDir, f));
    }
    return result;
  }

  /**
   * The files of the Dir that its patterns let through.
   */
  public List<RebelFile> getFiles() {
    List<RebelFile> result = new ArrayList<RebelFile>();
    for (Source s : getFiles(dir.getAbsolutePath())) {
      String remotePath = dir.calculateRemotePath(dir.relativize(s.getPath()));
      if (dir.matchesPattern(remotePath)) {
        result.add(new RebelFile(s, remotePath, dir));
      }
    }
    return result;
  }

  private static void collect(File file, List<File> files) {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      for (File child : children == null ? new File[0] : children) {
        collect(child, files);
      }
    } else if (file.isFile()) {
      files.add(file);
    }
  }
}
