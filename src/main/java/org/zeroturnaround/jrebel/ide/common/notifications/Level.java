package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Severity of a user notification; the renderer picks the popup colours from it.
 */
public enum Level {
  INFO, WARNING, ERROR
}
