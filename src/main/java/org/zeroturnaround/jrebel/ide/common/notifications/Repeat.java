package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * ONCE shows a notification of a given type at most once per IDE session; ALWAYS shows every one
 * that is sent.
 */
public enum Repeat {
  ONCE, ALWAYS
}
