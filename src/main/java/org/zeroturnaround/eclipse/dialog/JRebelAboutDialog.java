/*
 * Shows an about window with a logo, wrapped license text, a link that starts the JRebel
 * configuration wizard, a separator and a single OK button, all on white. JFace calls
 * configureShell, createDialogArea and createButtonsForButtonBar while building the shell, then
 * initializeBounds, which repacks the shell to fit the loaded text and caps its width.
 */
package org.zeroturnaround.eclipse.dialog;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.LaunchAppUtil;
import org.zeroturnaround.eclipse.jrebel.LicenseInfoHelper;

public class JRebelAboutDialog extends Dialog {
	private Label licenseText;

	public JRebelAboutDialog(Shell parentShell) {
		super(parentShell);
		// This replaces the default Dialog shell style rather than adding to it, so the shell gets
		// a close button.
		setShellStyle(SWT.CLOSE);
	}

	/**
	 * Configure the shell.
	 */
	protected void configureShell(Shell newShell) {
	    // Matches the 450x300 returned by getInitialSize, so the user cannot shrink the dialog
	    // below its starting size.
	    newShell.setMinimumSize(new Point(450, 300));
		super.configureShell(newShell);
		newShell.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse", "icons/jrebel_16x16.png"));
		newShell.setText("About JRebel for Eclipse");
	}

	/**
	 * Create contents of the dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on the parent Dialog giving its area a GridLayout; zeroing the margins
		// lets the white contents reach the edges.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		container.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		Composite contents = new Composite(container, SWT.NONE);
		contents.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		contents.setLayout(new GridLayout(2, false));
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label logo = new Label(contents, SWT.NONE);
		logo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		logo.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		logo.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse", "icons/jrebel_78x78.png"));
		
		licenseText = new Label(contents, SWT.WRAP);
		licenseText.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
		licenseText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Left empty here and filled once the whole layout is built.
		licenseText.setText("");
		
		Link configWizard = new Link(contents, SWT.SINGLE);
		GridData lData = new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 2, 1);
		configWizard.setLayoutData(lData);
		configWizard.setText("<a href=\"\">Help yourself using JRebel Configuration Wizard</a>");
		// The empty href is never read; any click on the link launches the wizard from the JRebel
		// location in global preferences.
		configWizard.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				LaunchAppUtil.launchConfigWizard();
			}
		});
		configWizard.setEnabled(true);
		configWizard.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		Label bar = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		
		try {
			// A failure to read the license is rethrown unchecked, so dialog creation stops
			// instead of showing a blank label.
			licenseText.setText(LicenseInfoHelper.getLicenseInfo());
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return container;
	}

	protected void initializeBounds() {
		super.initializeBounds();
		Shell shell = getShell();
		// Packing sizes the shell to the wrapped label's preferred width; a packed 800x250 shell
		// becomes 600x310, giving the rewrapped text 60 extra pixels of height.
		shell.pack(true);
		Point size = shell.getSize();
		if (size.x > 600) {
			shell.setSize(600, size.y+60);
		}
	}


	/**
	 * Create contents of the button bar.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	protected Point getInitialSize() {
		return new Point(450, 300);
	}
}
