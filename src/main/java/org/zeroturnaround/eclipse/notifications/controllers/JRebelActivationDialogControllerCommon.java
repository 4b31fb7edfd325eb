/*
 * Answers the activation dialog's read-only questions, and inherits background execution and
 * license activation from JRebelActivationDialogControllerUtil. It builds the dialog's initial
 * form data from the plugin preferences and the default JRebel configuration. It reports whether
 * the licensing watcher's last recorded status is valid, and asks live trial info whether trial
 * registration can be offered.
 */
package org.zeroturnaround.eclipse.notifications.controllers;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LiveTrialInfo;

public class JRebelActivationDialogControllerCommon extends JRebelActivationDialogControllerUtil {

	private static final Log log = Log.getInstance(JRebelActivationDialogControllerCommon.class);

	@SuppressWarnings("UnnecessaryFullyQualifiedName")
	
	public JRebelLicenseActivationPanel.Data getInitialData() {
		log.trace("JRebelActivationDialogController.getInitialData()");
		// A new provider is built on every call, so no initial data is cached between dialog
		// openings.
		InitialDataProvider provider = new InitialDataProvider(
				PreferencesWrapper.getInstance(),
				JRebelConfiguration.getDefault()
		);
		return provider.getInitialData();
	}

	public boolean isValidLicense() {
		log.trace("JRebelActivationDialogController.isValidLicense()");
		// Reads the status the watcher last recorded rather than running an activation itself.
		return Watcher.getInstance().getLastLicensingStatus().isValid();
	}

	public boolean isTrialRegistrationAvailable() {
		// Trial info is created afresh on each call, and the result is logged at info level before
		// it is returned.
		boolean trialRegistrationAPIAvailable = LiveTrialInfo.createTrialInfo().isTrialRegistrationAPIAvailable();
		log.info("JRebelActivationDialogController.isTrialRegistrationAvailable()" + trialRegistrationAPIAvailable);
		return trialRegistrationAPIAvailable;
	}
}
