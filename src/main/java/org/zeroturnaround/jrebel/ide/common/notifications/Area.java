package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Feature a user notification belongs to; the renderer picks the popup icon from it.
 */
public enum Area {
  IDE, REMOTING
}
