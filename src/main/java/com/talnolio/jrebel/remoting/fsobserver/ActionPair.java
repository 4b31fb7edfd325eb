package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;

/**
 * One observed file change: the file and what happened to it.
 */
public class ActionPair {

  private final File file;
  private final OpType opType;

  public ActionPair(File file, OpType opType) {
    this.file = file;
    this.opType = opType;
  }

  public File getFile() {
    return file;
  }

  public OpType getOpType() {
    return opType;
  }

  @Override
  public String toString() {
    return opType + " " + file;
  }
}
