package org.zeroturnaround.javarebel.reporting;

/**
 * Kinds of usage report the IDE sends; the name is sent as the message type.
 */
public enum MessageType {
  IdeProjectConfig, IdeAgentConfig
}
