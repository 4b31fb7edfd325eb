/*
 * Contract for registering change listeners and raising the two kinds of change notification they
 * receive.
 */
package org.zeroturnaround.eclipse.jrebel.events;

public interface JRebelService {
	
	public void addListener(JRebelServiceChangeListener listener);

	public void removeListener(JRebelServiceChangeListener listener);
	
	/**
	 * The three arguments match the fields of JRebelEnablementChangedEvent.
	 */
	public void fireRebelEnablementChangedEvent(Object source, Object launchable, boolean enabled);

	public void fireStartupConfigurationChangedEvent();

}
