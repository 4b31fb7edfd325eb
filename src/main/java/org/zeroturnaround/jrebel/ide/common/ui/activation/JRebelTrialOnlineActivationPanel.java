package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The trial registration form sent to the trial service.
 */
public interface JRebelTrialOnlineActivationPanel extends IActivationPanel {
}
