package com.talnolio.jrebel.ide.common;

/**
 * Kind of agent core the client works with.
 */
public enum CoreType {
  LEGACY
}
