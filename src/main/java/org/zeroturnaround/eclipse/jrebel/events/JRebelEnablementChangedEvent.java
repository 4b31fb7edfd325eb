/*
 * Immutable description of one enablement change: who raised it, which launchable it concerns, and
 * the new on/off state, all set once by the constructor.
 */
package org.zeroturnaround.eclipse.jrebel.events;

public class JRebelEnablementChangedEvent {

  public final Object source;

  public final Object launchable;

  public final boolean enabled;

  public JRebelEnablementChangedEvent(Object source, Object launchable, boolean enabled) {
    this.source = source;
    this.launchable = launchable;
    this.enabled = enabled;
  }

  @Override
  public String toString() {
    // String concatenation prints null fields as "null" rather than throwing.
    return "JRebelEnablementChangedEvent"+
      "[source="+source+
      ", launchable="+launchable+
      ", enabled="+enabled+
      "]";
  }

}
