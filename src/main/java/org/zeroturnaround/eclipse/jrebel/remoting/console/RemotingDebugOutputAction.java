/*
 * Check-box action labelled Debug Output with its own icon, toggling the
 * jrebel.remoting.debugOutput preference through the inherited sync logic.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.ui.RebelImage;

public final class RemotingDebugOutputAction extends RemotingPreferenceToggleAction {

    public RemotingDebugOutputAction() {
        super("Debug Output", "jrebel.remoting.debugOutput");
        setImageDescriptor(RebelImage.DEBUG_OUTPUT.getDescriptor());
    }

}
