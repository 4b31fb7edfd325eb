package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The trial panel shown when the trial service can't be reached: an activation code is pasted.
 */
public interface JRebelTrialOfflineActivationPanel extends IActivationPanel {
}
