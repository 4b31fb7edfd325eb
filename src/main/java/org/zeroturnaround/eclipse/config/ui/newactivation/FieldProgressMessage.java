/*
 * Shows an icon beside a wrapping, clickable message link as one row of a grid form. The
 * constructor builds both children and enlarges the link font. setIcon, setText and setTextColor
 * each return the instance, so a caller can chain them. show and hide repack the grandparent
 * before changing visibility, so the surrounding dialog grows or shrinks with the message.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.ui.RebelImage;

public final class FieldProgressMessage extends Composite {
	private Label image;
	private Link message;
	private final Composite container;
	
	/**
	 * hCols is the number of columns the row spans in container. The GridData set here applies
	 * only if container uses a GridLayout.
	 */
	public FieldProgressMessage(Composite container, int hCols, org.eclipse.swt.widgets.Widget parent) {
		super(container, SWT.NONE);
		this.container = container;
		GridLayout containerLayout = new GridLayout(2, false);
		this.setLayout(containerLayout);
		final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, hCols, 1);
		setLayoutData(layoutData);
		
		image = createImage(this, RebelImage.MESSAGE_INFO.getImage());
		
		message = new Link(this, SWT.WRAP);
		message.addListener(SWT.Selection, event -> BrowserUtil.silentOpenLink(event.text));

		FontData fD[] = message.getFont().getFontData();
		// Scales the link font to 120 percent using integer math, so 10 points becomes 12 and 9
		// becomes 10.
		fD[0].setHeight(fD[0].getHeight()*120/100);
		final Font messageFont = new Font(container.getDisplay(), fD[0]);
		message.setFont(messageFont);
		// The enlarged font is created here, so it is disposed together with the link.
		message.addListener(SWT.Dispose, event -> messageFont.dispose());
		message.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_BLUE));

		
		message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		this.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Keeps the width hint equal to the current width, so the next layout wraps the
				// link at that width.
				layoutData.widthHint = getSize().x;
			}
		});
	}

	private Label createImage(Composite container, Image icon) {
		Label image = new Label(container, SWT.NONE);		
		image.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		image.setImage(icon);
		image.pack();
		return image;
	}


	public FieldProgressMessage setText(String text) {
		message.setText(text);
		// Wrapped text can change height, so the grandparent is laid out and then packed to fit
		// the new text.
		message.getParent().getParent().layout(true, true);
		message.getParent().getParent().pack();
		return this;
	}
	
	
	public String getText() {
		return message.getText();
	}


	public FieldProgressMessage setIcon(Image icon) {
		image.setImage(icon);
		image.pack();
		image.getParent().layout();
		return this;
	}


	public FieldProgressMessage setTextColor(int systemColorIndex) {
		message.setForeground(container.getDisplay().getSystemColor(systemColorIndex));
		return this;
	}
	
	public void show() {
		// The grandparent is packed before visibility changes, and hide follows the same order.
		getParent().getParent().pack();
		setVisible(true);
	}
	
	public void hide() {
		getParent().getParent().pack();
		setVisible(false);
	}
	
}
