package com.talnolio.jdi.util;

/**
 * How a breakpoint suspends the debugged VM when it is hit; UNKNOWN when the IDE does not tell.
 */
public enum SuspendPolicy {
  ALL, THREAD, NONE, UNKNOWN
}
