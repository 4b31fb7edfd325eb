/*
 * Preference page bound to the plugin's preference store that adds no field editors. It shows only
 * a link that opens the JRebel configuration center and then closes the preferences window.
 */
package org.zeroturnaround.eclipse.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.ui.SWTFactory;

public final class RebelPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public RebelPreferencePage() {
		super(FLAT);
		// The store must be set in the constructor, before the framework calls createFieldEditors.
		setPreferenceStore(RebelPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * The page needs no workbench state.
	 */
	public void init(IWorkbench workbench) {}

	protected void createFieldEditors() {
		Composite comp = SWTFactory.createComposite(getFieldEditorParent(), 1, 1, GridData.FILL_HORIZONTAL);

		// JRebel Configuration
		final Link link = new Link(comp, 8388672);
		GridData linkData = new GridData();
		linkData.horizontalAlignment = SWT.FILL;
		linkData.grabExcessHorizontalSpace = true;
		link.setLayoutData(linkData);
		link.setText("Open <a href=\"conf\">JRebel Configuration</a> to configure JRebel.");
		// The handler does not check which href was clicked, so the link's single anchor opens the
		// configuration center.
		link.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				JRebelConfigCenterProxy.openConfigCenter();
				// The shell is closed after the configuration center opens, so the preferences
				// dialog does not stay open behind it.
				getShell().close();
			}
		});

		// Packing sizes the composite to fit the link's text.
		comp.pack();
	}
}
