/*
 * Checked exception that carries two texts for an unsupported build tool: the exception message
 * and a separate console message returned by getConsoleMessage. The constructor picks both texts
 * from the build tool it is given.
 */
package org.zeroturnaround.eclipse.nature.rebelconf;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Exception thrown when {@link BuildTool} is not supported.
 */
public class BuildToolUnsupportedException extends Exception {

  private final static long serialVersionUID = 1L;
  private final String consoleErrorMessage;

  public BuildToolUnsupportedException(BuildTool buildTool) {
    super(getErrorMessage(buildTool));
    this.consoleErrorMessage = getConsoleMessage(buildTool);
  }

  /**
   * Only MAVEN has a message. Any other tool, including null, makes the constructor itself throw
   * IllegalArgumentException, so this exception can only be created for MAVEN.
   */
  private static String getErrorMessage(BuildTool buildTool) {
    if (buildTool == BuildTool.MAVEN) {
      return "Unable to generate rebel.xml with external build tool. M2Eclipse plugin is required.";
    }

    throw new IllegalArgumentException("unexpected build tool " + buildTool);
  }

  private static String getConsoleMessage(BuildTool buildTool) {
    if (buildTool == BuildTool.MAVEN) {
      return "Unable to generate rebel.xml with external build tool. This requires M2Eclipse plugin to be installed.";
    }

    throw new IllegalArgumentException("unexpected build tool " + buildTool);
  }

  public String getConsoleMessage() {
    return consoleErrorMessage;
  }
}
