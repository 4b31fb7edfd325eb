package org.zeroturnaround.eclipse.jrebel.events;

/**
 * An activation change event of JRebel
 */
public class JRebelActivationChangedEvent {
  
  /** Source of activation change */
  public final Object source;
  
  /** Activation state before change */
  public final boolean wasActivated;
  
  /** Activation state after change */
  public final boolean isActivated;

  /**
   * Both states are kept so a listener can compare them; nothing here stops them being equal.
   */
  public JRebelActivationChangedEvent(Object source, boolean wasActivated, boolean isActivated) {
    this.source = source;
    this.wasActivated = wasActivated;
    this.isActivated = isActivated;
  }

}
