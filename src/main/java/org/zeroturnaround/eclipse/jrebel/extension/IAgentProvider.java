/*
 * Supplies a RebelAgent; AgentProvider.create returns whatever getAgent gives.
 */
package org.zeroturnaround.eclipse.jrebel.extension;

import org.zeroturnaround.eclipse.jrebel.RebelAgent;

public interface IAgentProvider {

  RebelAgent getAgent();

}
