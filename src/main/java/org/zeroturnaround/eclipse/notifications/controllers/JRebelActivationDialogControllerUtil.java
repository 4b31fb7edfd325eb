/*
 * Runs dialog work off the calling thread and turns the dialog's four activation inputs into calls
 * on the licensing engine. Those inputs are a license file, a pasted token, a license server with
 * an email, and trial form data. Background work goes either to an Eclipse Job or to one daemon
 * Timer owned by each controller instance. Each activation returns a LicensingStatus.
 * handleActivationResult then hands that status to whichever dialog type is in use and reduces it
 * to a valid or invalid flag.
 */
package org.zeroturnaround.eclipse.notifications.controllers;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;

public class JRebelActivationDialogControllerUtil {

	private static final Log log = Log.getInstance(JRebelActivationDialogControllerUtil.class);
	/**
	 * A single Timer means one thread, so every task given to runInUI on the same controller runs
	 * one at a time, in the order it was scheduled.
	 */
	private final Timer timer;

	public JRebelActivationDialogControllerUtil() {
		// As a daemon thread, the timer does not keep the JVM alive when the workbench shuts down.
		timer = new Timer("rebel.activationDialog", true);
	}

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	protected JRebelLicensing getLicensing() {
		return Watcher.getInstance().getLicensing();
	}

	protected void runInBackground(Runnable r) {
		// The short form always takes the timer path, so the job name and task name are never
		// used.
		runInBackground(r, false, null, null);
	}

	protected void runInBackground(final Runnable r, boolean useEclipseJob, String jobName, final String taskName) {
		if (useEclipseJob) {
			Job job = new Job(jobName) {
				protected IStatus run(IProgressMonitor monitor) {
					// UNKNOWN gives an indeterminate progress bar, because the runnable reports no
					// steps.
					monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
					try {
						r.run();
					} finally {
						// Closing the monitor in finally ends the progress entry even when the
						// runnable throws; Status.OK_STATUS is returned only when the runnable
						// completes normally.
						monitor.done();
					}
					return Status.OK_STATUS;
				}
			};
			// A non-user job runs without opening a modal progress dialog.
			job.setUser(false);
			job.schedule();
		} else {
			runInUI(r);
		}
	}

	/**
	 * In spite of its name, this runs the runnable on the timer's background thread with zero
	 * delay, not on the SWT display thread.
	 */
	protected void runInUI(final Runnable r) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					r.run();
				} catch (Exception e) {
					log.error("runInUI failed", e);
				}
			}
		}, 0);
	}

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	protected LicensingStatus activateForFile(JRebelLicensing engine, File theLicenseFile) {
		return engine.activateLicenseFile(theLicenseFile);
	}

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	protected LicensingStatus activateForPasted(JRebelLicensing engine, String textForLicense) {
		// A pasted token carries no email, so null is passed in its place.
		return engine.activateLicenseToken(textForLicense, null);
	}

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	protected LicensingStatus activateForLicenseServer(JRebelLicensing engine, String licenseUrl, String email) {
		log.trace("JRebelActivationDialogController.activateForLicenseServer()");
		// Trimming removes spaces picked up when values are pasted into the form; a null URL or
		// email throws here.
		licenseUrl = licenseUrl.trim();
		email = email.trim();
		return engine.activateLicenseToken(licenseUrl, email);
	}

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	protected LicensingStatus activateForFormData(JRebelLicensing engine, TrialRegistrationFormData fieldsData) {
		log.trace("JRebelActivationDialogController.activateForFormData()");
		return engine.registerTrial(fieldsData);
	}

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	protected boolean handleActivationResult(LicensingStatus result, IActivationPanel source, JRebelActivationDialog dialog) {
		log.trace("JRebelActivationDialogController.handleActivationResult(JRebelActivationDialog)");
		log.trace(" ********* is valid " + result.isValid());
		// The dialog receives the status whether it is valid or not, so it can show the failure
		// reason as well as success.
		dialog.setLicensingStatus(result);
		return result.isValid();
	}

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	protected boolean handleActivationResult(LicensingStatus result, Object panel, ActivationDialogNew dialog) {
		log.trace("JRebelActivationDialogController.handleActivationResult(IActivationDialogNew)");
		log.trace(" ********* is valid " + result.isValid());
		dialog.setLicensingStatus(result);
		return result.isValid();
	}

}
