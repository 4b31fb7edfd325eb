/*
 * Command handler that opens the JRebel about dialog on the event's active shell;
 * getActiveShellChecked throws ExecutionException when there is no such shell, and execute returns
 * null.
 */
package org.zeroturnaround.eclipse.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.zeroturnaround.eclipse.dialog.JRebelAboutDialog;

/**
 * Opens the JRebel about dialog.
 */
public class AboutHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		JRebelAboutDialog dialog = new JRebelAboutDialog(HandlerUtil.getActiveShellChecked(event));
		dialog.open();
		return null;
	}
}
