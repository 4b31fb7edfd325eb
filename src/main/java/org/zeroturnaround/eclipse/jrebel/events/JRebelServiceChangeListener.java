/*
 * Receives enablement changes with event details, and startup-configuration changes with no
 * arguments.
 */
package org.zeroturnaround.eclipse.jrebel.events;

public interface JRebelServiceChangeListener {

  public void rebelEnabledChanged(JRebelEnablementChangedEvent event);

  public void startupConfigurationChangedEvent();

}
