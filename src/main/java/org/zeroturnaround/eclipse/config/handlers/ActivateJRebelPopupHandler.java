/*
 * Opens the new activation dialog on the current display's active shell, seeded with the last
 * licensing status kept by the watcher; the handler ignores the dialog's outcome and always
 * returns null.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public class ActivateJRebelPopupHandler extends AbstractHandler {

	public Void execute(ExecutionEvent event) throws ExecutionException {
		LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
		ActivationDialogNew dialog = new ActivationDialogNew(Display.getCurrent().getActiveShell(), status);
		dialog.open();
		return null;
	}
}
