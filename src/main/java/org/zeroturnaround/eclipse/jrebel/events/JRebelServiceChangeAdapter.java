/*
 * Empty implementations of every callback, so a subclass overrides only the notifications it
 * needs.
 */
package org.zeroturnaround.eclipse.jrebel.events;

public class JRebelServiceChangeAdapter implements JRebelServiceChangeListener {

	public void rebelEnabledChanged(JRebelEnablementChangedEvent event) {
	}

	public void startupConfigurationChangedEvent() {
	}

	public void rebelActivationChanged(JRebelActivationChangedEvent event) {
	}



}
