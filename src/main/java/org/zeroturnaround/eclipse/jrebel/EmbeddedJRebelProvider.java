package org.zeroturnaround.eclipse.jrebel;

import org.zeroturnaround.eclipse.jrebel.extension.AgentProvider;

/**
 * Registers the embedded agent (jrebel/jrebel.jar of the embedder bundle) for the agents extension point.
 */
public class EmbeddedJRebelProvider extends AgentProvider {

  protected String getAgentJarName() {
    return JRebel.JREBEL_JAR;
  }

  public RebelAgent getAgent() {
    return EmbeddedJRebel.getInstance();
  }
}
