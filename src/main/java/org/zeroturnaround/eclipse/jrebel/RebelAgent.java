/*
 * Empty interface; XRebel implements it as its common agent type.
 */
package org.zeroturnaround.eclipse.jrebel;

public interface RebelAgent {

}
