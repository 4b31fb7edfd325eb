/*
 * Check-box action labelled Show Console On Output that toggles the jrebel.remoting.showOnOutput
 * preference, shown with its own icon.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.ui.RebelImage;

public final class ShowOnOutputAction extends RemotingPreferenceToggleAction {

    public ShowOnOutputAction() {
        super("Show Console On Output", "jrebel.remoting.showOnOutput");
        setImageDescriptor(RebelImage.SHOW_ON_OUTPUT.getDescriptor());
    }

}
