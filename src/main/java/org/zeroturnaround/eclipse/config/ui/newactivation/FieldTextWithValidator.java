/*
 * Places a label, a single-line text field and a status icon as three consecutive cells of the
 * given container, with no composite of its own. Each edit runs the caller's listener and then
 * revalidate. revalidate asks the validator about the current text and shows the OK or the error
 * image. The icon stays empty until revalidate, setValid or setInvalid is first called.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.eclipse.config.ui.newactivation.validator.IValidator;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class FieldTextWithValidator {

	
	private Label image;
	private Text text;
	private final IValidator validator;
	
	public FieldTextWithValidator(Composite container, int style, String labelText, String content, 
			IValidator validator, Runnable textModifyListener) {
		this.validator = validator;
				
		Label label = new Label(container, SWT.WRAP);
		label.setText(labelText);
		
		text = new Text(container, SWT.SINGLE | SWT.BORDER);
		// On Linux, Tab is handled here: focus moves to the control after the text field in the
		// container's tab list.
		if("linux".equals(Platform.getOS())) {
			text.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event event) {
					switch (event.detail) {
						case SWT.TRAVERSE_TAB_NEXT: {
							Control[] control = container.getTabList();
							// Stays -1 when the field is not in the tab list, and then focus is
							// not moved.
							int thePosition = -1;
							for (int pos = 0; pos < control.length; pos++) {
								if (control[pos] == text) {
									thePosition = pos;
									break;
								}
							}
							if (thePosition >= 0) {
								thePosition++;
								// Wraps to the first control. For example, with three controls the
								// field at index 2 passes focus to index 0.
								if (thePosition >= control.length) {
									thePosition = 0;
								}
								control[thePosition].setFocus();
							}
							return;
						}
					}
				}
			});
		}

		// The initial content is set before the modify listener is added, so it neither calls
		// textModifyListener nor triggers validation.
		text.setText(content);
		GridData textsLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		textsLayoutData.widthHint = 250;
		text.setLayoutData(textsLayoutData);
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The caller's listener runs first, then the icon is updated.
				textModifyListener.run();
				
				revalidate();
			}

		});

		// The icon label starts without an image and gets its layout data on the next line.
		image = PanelAbstract.createImage(container, null);
		image.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

	}
	
	public Composite getMainComponentParent() {
		return text.getParent();
	}
	
	public Control getMainComponent() {
		return text;
	}
	
	public void setText(String value) {
		text.setText(value);
	}
	
	public String getText() {
		return text.getText();
	}

	public void revalidate() {
		if(isDataValid()) {
			setValid();
		}
		else {
			setInvalid();
		}
	}
	
	public void setInvalid() {
		image.setImage(RebelImage.FIELD_ERROR.getImage());
		image.pack();
	}

	public void setValid() {
		image.setImage(RebelImage.FIELD_OK.getImage());
		image.pack();
	}


	public boolean isDataValid() {
		return validator.isValid(text.getText());
	}


	public void setEnabled(boolean enabled) {
		text.setEnabled(enabled);
	}
	
}
