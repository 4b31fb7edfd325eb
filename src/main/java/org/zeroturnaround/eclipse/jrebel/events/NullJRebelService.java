/*
 * Do-nothing service: registering a listener has no effect and firing an event notifies no one, so
 * callers can use it instead of null.
 */
package org.zeroturnaround.eclipse.jrebel.events;

public class NullJRebelService implements JRebelService {

	public void addListener(JRebelServiceChangeListener listener) {
	}

	public void removeListener(JRebelServiceChangeListener listener) {
	}

	public void fireRebelEnablementChangedEvent(Object source, Object launchable, boolean enabled) {
	}

	public void fireStartupConfigurationChangedEvent() {
	}

}
