/*
 * Polls the licensing activation status once a minute while listeners wait on a pending
 * activation, and sends each result to them. A single shared instance starts a daemon timer when
 * the first listener joins and cancels it when the last one leaves. Each run queries the status,
 * turns failures or a 25-minute age limit into an error status, and schedules another run while
 * the activation is pending or activated. It fetches the full status once the activation is
 * confirmed, and sends listeners their notice as a separate task on the timer thread.
 */
package org.zeroturnaround.eclipse.notifications;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ActivationStatusPoller {

	/**
	 * The getter is used only on the first call; later calls get the existing instance whatever
	 * getter they pass.
	 */
	public static synchronized ActivationStatusPoller getInstance(final LicensingGetter getter) {
		if (instance == null) {
			instance = new ActivationStatusPoller(getter);
		}
		return instance;
	}

	public synchronized void addListener(final Listener l, final LicensingStatus licensingStatus) {
		if (listeners.contains(l)) {
			log.trace("you are already registered as a listener", new Object[0]);
			return;
		}
		log.info("ActivationStatusPoller.addListener " + l.getClass().getSimpleName(), new Object[0]);
		// The listener is kept only if activation is still pending; otherwise the call does
		// nothing.
		if (licensingStatus.hasActivationStatus() && licensingStatus.getActivationStatus().isPending()) {
			// Only the first listener starts the timer; later ones share it.
			if (listeners.isEmpty()) {
				startPolling(licensingStatus);
			}
			listeners.add(l);
		}
	}

	public synchronized void removeListener(final Listener l) {
		log.info("ActivationStatusPoller.removeListener " + l.getClass().getSimpleName(), new Object[0]);
		listeners.remove(l);
		if (listeners.isEmpty()) {
			stopPolling();
		}
	}

	private ActivationStatusPoller(final LicensingGetter getter) {
		this.getter = getter;
		listeners = new ArrayList<Listener>();
	}

	private void handleLicensingStatus(LicensingStatus licensingStatus) {
		log.info("handleLicensingStatus: " + licensingStatus.hasError() + " " + licensingStatus.error, new Object[0]);
		log.info("has AS " + licensingStatus.hasActivationStatus(), new Object[0]);
		if (licensingStatus.hasActivationStatus()) {
			log.info("AS " + licensingStatus.getActivationStatus(), new Object[0]);
			final ActivationStatus as = licensingStatus.getActivationStatus();
			if (as.isPending() || as.isActivated()) {
				final long age = System.currentTimeMillis() - timerDOB;
				log.trace("timer age is " + (age / 1000L) + " seconds", new Object[0]);
				// The limit is 25 × 60 × 1000 = 1,500,000 ms from startPolling; past it, no run is
				// scheduled and listeners get a no-license status.
				if (age > 25L * 60L * 1000L) {
					log.info("got internal 25m timeout", new Object[0]);
					licensingStatus = new LicensingStatus(null, "You don't have a valid license");
				} else {
					scheduleNewRun();
				}
			}
			if (as.isConfirmed()) {
				// A confirmed activation replaces the activation-only status with the engine's
				// full licensing status.
				licensingStatus = getter.getLicensing2().getLicensingStatus();
			}
		}

		// The parameter was reassigned, so the anonymous Runnable needs a final copy.
		final LicensingStatus finalStatus = licensingStatus;
		// A Timer runs tasks one at a time on one thread, so notification follows the current run.
		runInBackground(new Runnable() {
			@Override
			public void run() {
				notifyListeners(finalStatus);
			}
		});

	}

	private void updateLicenseConfirmationStatus() {
		LicensingStatus licensingStatus;

		try {
			log.info("Updating license confirmation status", new Object[0]);
			final JRebelLicensing licensingEngine = getter.getLicensing2();
			licensingStatus = licensingEngine.getActivationStatus();
		} catch (final Throwable e) {
			log.error(e);
			licensingStatus = new LicensingStatus(null, "License information query failed. Check the Error Log for details.");
		}

		handleLicensingStatus(licensingStatus);
	}

	private void notifyListeners(final LicensingStatus status) {
		log.info("ActivationStatusPoller.notifyListeners " + status, new Object[0]);
		for (final Listener listener : listeners)
			try {
				listener.onLicenseStatusUpdate(status);
			} catch (final Throwable t) {
				log.trace("Got error from listener " + listener, t);
			}

	}

	private void startPolling(final LicensingStatus licensingStatus) {
		log.info("ActivationStatusPoller.startPolling" + licensingStatus, new Object[0]);
		timer = new Timer(true);
		timerDOB = System.currentTimeMillis();
		scheduleNewRun();
	}

	private void stopPolling() {
		if (timer != null) {
			log.info("ActivationStatusPoller.stopPolling", new Object[0]);
			timer.cancel();
		}
		// Clearing the start time means the next startPolling begins a fresh 25-minute window.
		timerDOB = 0;
		timer = null;
	}

	private void scheduleNewRun() {
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				log.trace("updating status from scheduled task\n\n", new Object[0]);
				updateLicenseConfirmationStatus();
			}
		};
		// This is a one-shot delay; polling repeats only because handleLicensingStatus schedules
		// each next run.
		timer.schedule(task, POLL_DURATION);
		log.trace("scheduled for " + POLL_DURATION, new Object[0]);
	}

	private void runInBackground(final Runnable r) {
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				r.run();
			}
		};
		// A zero delay still waits behind the task that is running now.
		timer.schedule(task, 0);
	}

	private static final Log log = Log.getInstance(ActivationStatusPoller.class);

	// delay between status checks, in milliseconds
	private static final long POLL_DURATION = 60000L;

	private final LicensingGetter getter;

	private Timer timer;
	/**
	 * Start time of the current polling session in milliseconds; 0 when no session is running.
	 */
	private long timerDOB = 0;
	private final ArrayList<Listener> listeners;

	private static ActivationStatusPoller instance;

	public interface Listener {
		void onLicenseStatusUpdate(LicensingStatus status);
	}

}
