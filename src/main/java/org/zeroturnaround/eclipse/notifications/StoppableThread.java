/*
 * Runnable base whose volatile flag lets another thread request stopping.
 */
package org.zeroturnaround.eclipse.notifications;

public abstract class StoppableThread implements Runnable {

	protected volatile boolean shouldStop = false;

	public final void setShouldStop() {
		shouldStop = true;
	}
}
