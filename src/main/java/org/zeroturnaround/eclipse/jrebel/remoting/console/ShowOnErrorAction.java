/*
 * Check-box action labelled Show Console On Error that toggles the jrebel.remoting.showOnError
 * preference, shown with its own icon.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.ui.RebelImage;

public final class ShowOnErrorAction extends RemotingPreferenceToggleAction {

    public ShowOnErrorAction() {
        super("Show Console On Error", "jrebel.remoting.showOnError");
        setImageDescriptor(RebelImage.SHOW_ON_ERROR.getDescriptor());
    }

}
