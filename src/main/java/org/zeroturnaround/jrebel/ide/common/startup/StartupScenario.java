package org.zeroturnaround.jrebel.ide.common.startup;

/**
 * How the user starts the application: from the IDE, from a local command line, or on a remote
 * server.
 */
public enum StartupScenario {
  IDE, CLI, REMOTE
}
