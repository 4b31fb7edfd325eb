/*
 * Debounces configuration saves: the first call to save schedules a background job 500 ms later,
 * and further calls return without effect while that job is still pending. The job clears the
 * pending flag before it saves, so a call made during a save queues a new job. waitForSave polls
 * the flag and a running-save counter.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups configuration saves together.
 */
public class ConfigurationSaveQueue {

	private static volatile boolean saveScheduled = false;

	private static final AtomicInteger savesRunning = new AtomicInteger();
	
	public static void save(JRebelConfiguration configuration) {
		if (saveScheduled) return;
		saveScheduled = true;
		new JRebelConfigurationSaveJob(configuration).schedule(500L);
	}
	
	public static final class JRebelConfigurationSaveJob extends Job {

		private final JRebelConfiguration configuration;

		public JRebelConfigurationSaveJob(JRebelConfiguration configuration) {
			super("Saving JRebel Configuration");
			this.configuration = configuration;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			monitor.beginTask("Saving properties to file", IProgressMonitor.UNKNOWN);
			savesRunning.incrementAndGet();
			// The counter is raised before the flag drops, so waitForSave never sees both
			// conditions false while this save is still starting.
			saveScheduled = false;
			try {
				configuration.save();
			} finally {
				// Being in finally, the counter also drops when save throws, so waitForSave does
				// not loop forever.
				savesRunning.decrementAndGet();
			}
			monitor.done();
			return Status.OK_STATUS;
		}

	}

	/**
	 * Polls every 10 ms until the pending job has finished saving.
	 */
	public static void waitForSave() {
		while (saveScheduled || savesRunning.get() > 0) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
