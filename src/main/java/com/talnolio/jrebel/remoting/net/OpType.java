package com.talnolio.jrebel.remoting.net;

/**
 * The operations sent to a remote server, one HTTP request each. The constant's name is the
 * operation segment of the request path.
 */
public enum OpType {
  info, fileModified, fileDeleted
}
