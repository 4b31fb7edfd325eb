/*
 * Caches the RebelAgent hooks declared on the agents extension point and finds the first JRebel or
 * XRebel among them, throwing RuntimeException when none matches. All access is synchronized on
 * the class.
 */
package org.zeroturnaround.eclipse.jrebel.extension;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.RebelAgent;
import org.zeroturnaround.eclipse.jrebel.XRebel;

public class Agents {

  private static final String EXTENSION_ID = "org.zeroturnaround.eclipse.jrebel.agents";

  private static List<RebelAgent> agentCache = new ArrayList<RebelAgent>();

  public static synchronized List<RebelAgent> getAgents() {
    // An empty cache counts as not loaded, so if the extension point yields no agents the lookup
    // repeats on every call.
    if (agentCache.isEmpty()) {
      agentCache = Hooks.getHookList(RebelAgent.class, EXTENSION_ID);
    }
    return agentCache;
  }

  public static synchronized JRebel getFirstJRebelAgent() {
    for (RebelAgent agent : getAgents()) {
      if (agent instanceof JRebel) {
        return (JRebel) agent;
      }
    }
    throw new RuntimeException("Couldn't find embedded JRebel agent");
  }

  public static synchronized XRebel getFirstXRebelAgent() {
    for (RebelAgent agent : getAgents()) {
      if (agent instanceof XRebel) {
        return (XRebel) agent;
      }
    }
    throw new RuntimeException("Couldn't find embedded XRebel agent");
  }

  /**
   * Replacing the cache with an empty list makes the next getAgents reload from extensions.
   */
  public static synchronized void setAgents(List<RebelAgent> agents) {
    Agents.agentCache = agents;
  }
}
