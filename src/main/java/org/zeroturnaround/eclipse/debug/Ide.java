package org.zeroturnaround.eclipse.debug;

/**
 * The IDE that the debugger integration runs in.
 */
public enum Ide {
  ECLIPSE
}
