/*
 * Base class for the activation dialog's panels. It keeps the controller, the dialog and a panel
 * name, and gives subclasses builders for links, scaled-font labels, a multi-line text, a terms
 * checkbox and indented grid data. showMessage runs the text through Messages.processMessage with
 * setFieldToInvalid as the callback, stores it, and updates the progress label in one chained
 * call. It then disables the form fields for an in-progress message and enables them otherwise,
 * while clearMessage hides the label and enables the fields. The field hooks, the close hook and
 * the button handlers do nothing here, and button IDs 1025 to 1027 route to the first, second and
 * third handlers.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.Messages;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public abstract class PanelAbstract implements IPanel {

	private static final Log log = Log.getInstance(PanelAbstract.class);
	
	/**
	 * Volatile, so a read on another thread sees the latest write; resetUnderActivationFlag only
	 * ever clears it.
	 */
	protected volatile boolean underActivation;

	ActivationDialogNew dialog;
	final DialogController controller;
	private String nameForPanel;

	/**
	 * May stay null; showMessage, clearMessage and getMessage each check it.
	 */
	protected FieldProgressMessage progressLabel;
	private String lastMessage = "";
	
	
	protected static final String LABEL_BUTTON_ACTIVATE = "Activate JRebel";

	public PanelAbstract(DialogController controller) {
		this.controller = controller;
	}

	boolean isUnderActivation() {
		return underActivation;
	}

	void resetUnderActivationFlag() {
		this.underActivation = false;
	}

	public Link buildLink(Composite container, String text, final String url) {
		Link link = new Link(container, SWT.NONE);
		// The whole text becomes one anchor, and a click opens the url given here rather than the
		// event's text.
		link.setText("<A>" + text + "</A>");
		link.addListener(SWT.Selection, event -> BrowserUtil.silentOpenLink(url));
		return link;
	}
	 public void setControlHspan(Control label, int hspan) {
		label.setLayoutData(new GridData( SWT.FILL, SWT.FILL, false, false, hspan, 1 ));		 
		
	}

	
	public GridData buildGridDataWithIndent(int horizontalIndent, int verticalIndent) {
		// Fills horizontally with the given indents and the default span of one column.
		GridData ret = new GridData(GridData.FILL_HORIZONTAL);
		ret.horizontalIndent = horizontalIndent;
		ret.verticalIndent = verticalIndent;
		return ret;
	}
	/**
	 * gridDataStyle takes GridData style bits; the three-argument form passes
	 * GridData.FILL_HORIZONTAL.
	 */
	public GridData buildGridDataWithIndent(int horizontalIndent, int verticalIndent, int hSpan, int gridDataStyle) {
		GridData ret = new GridData(gridDataStyle);
		ret.horizontalIndent = horizontalIndent;
		ret.verticalIndent = verticalIndent;
		ret.horizontalSpan = hSpan;
		return ret;
	}
	public GridData buildGridDataWithIndent(int horizontalIndent, int verticalIndent, int hSpan) {
		return buildGridDataWithIndent(horizontalIndent, verticalIndent, hSpan, GridData.FILL_HORIZONTAL);
	}

	protected void createNewLine(Composite container, int hSpan) {
		Label newline = new Label(container, SWT.NONE);
		// Three spaces give the label a line's height, so it acts as an empty row spanning hSpan
		// columns.
		newline.setText("   ");
		newline.setLayoutData(new GridData( SWT.FILL, SWT.FILL, false, false, hSpan, 1 ));		
	}

	
	
	


	/**
	 * No layout data is set here; callers such as FieldTextWithValidator assign it.
	 */
	protected static Label createImage(Composite container, Image icon) {
		Label image = new Label(container, SWT.NONE);
		image.setImage(icon);
		return image;
	}
	
	protected FieldProgressMessage createProgressLabel(Composite container, int hCols, org.eclipse.swt.widgets.Widget parent) {
		return new FieldProgressMessage(container, hCols, parent);
	}
	
	
	protected Label createLabel(Composite container, String text, int fontHeight, int sytemColorIndex) {
		return createLabel(container, text, fontHeight, sytemColorIndex, 0);
	}
	
	protected Label createLabel(Composite container, String text, int fontHeight, int sytemColorIndex, int fontStyle) {
		Label ret = new Label(container, SWT.NONE);
		
		// SWT labels treat a single ampersand as a mnemonic marker, so each one is doubled to show
		// it literally: "R&D" becomes "R&&D".
		if(text.contains("&")) {
			text = text.replace("&", "&&");
		}
		ret.setText(text);
		FontData[] fD = ret.getFont().getFontData();
		// fontHeight is a percentage of the default height, so 150 on a 10-point font gives 15
		// points. The style replaces the default style, so 0 means plain.
		fD[0].setHeight(fD[0].getHeight() * fontHeight / 100);
		fD[0].setStyle(fontStyle);
		final Font f = new Font(container.getDisplay(), fD[0]);
		ret.setFont(f);
		// The label owns the font created for it and disposes that font along with itself.
		ret.addDisposeListener(e -> f.dispose());
		// -1 keeps the default foreground.
		if(sytemColorIndex != -1) {
			ret.setForeground(container.getDisplay().getSystemColor(sytemColorIndex));
		}
		return ret;		
	}
	
	protected Label createLabel(Composite container, String text, int fontHeight, Color color, int fontStyle) {
		Label ret = new Label(container, SWT.NONE);
		
		if(text.contains("&")) {
			text = text.replace("&", "&&");
		}
		ret.setText(text);
		FontData[] fD = ret.getFont().getFontData();
		fD[0].setHeight(fD[0].getHeight() * fontHeight / 100);
		fD[0].setStyle(fontStyle);
		final Font f = new Font(container.getDisplay(), fD[0]);
		ret.setFont(f);
		ret.addDisposeListener(e -> f.dispose());

		// The given color is only applied; it is not disposed with the label.
		ret.setForeground(color);

		return ret;		
	}
	
	protected Text createMultilineText(Composite container, final Runnable modifyListener) {
		Text text = new Text(container, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);

		GridData liceseCodeGridData = new GridData(GridData.FILL_HORIZONTAL);
		// Eight text lines tall.
		liceseCodeGridData.heightHint = text.getLineHeight() * 8;
		setFixedWidthLayout(text, liceseCodeGridData);
		if(modifyListener != null) {
			text.addModifyListener(e -> modifyListener.run());
		}
		return text;
		
	}

	protected void setFixedWidthLayout(Control composite, final GridData gridData) {
		composite.setLayoutData(gridData);

		// The width is read once, when this method is called, and every later resize resets the
		// hint to that same value.
		final int width = composite.getSize().x;
		composite.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                gridData.widthHint = width;
            }
        });
	}


	protected Button createTosCheckbox(Composite container, int hCols, final Runnable onSelectionChanged) {
		Composite wrapper = new Composite(container, SWT.NONE);
		// Three columns hold the checkbox, the link and a padding label; zero spacing puts the
		// link right after the checkbox text.
		GridLayout containerLayout = new GridLayout(3, false);
		containerLayout.horizontalSpacing = 0;
		wrapper.setLayout(containerLayout);
		wrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, hCols, 1));
		
		final Button checkboxUseIDEProxySettings = new Button(wrapper, SWT.CHECK);
		if("linux".equals(Platform.getOS())) {
			checkboxUseIDEProxySettings.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event event) {
					switch (event.detail) {
						case SWT.TRAVERSE_TAB_NEXT: {
							Control[] control = container.getTabList();
							int thePosition = -1;
							for (int pos = 0; pos < control.length; pos++) {
								// The checkbox sits inside the wrapper, so the wrapper is what
								// appears in the container's tab list. Tab therefore moves to the
								// control after the wrapper, wrapping around to the first.
								if (control[pos] == checkboxUseIDEProxySettings.getParent()) {
									thePosition = pos;
									break;
								}
							}
							if (thePosition >= 0) {
								thePosition++;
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
		// The doubled ampersand shows as a single one.
		checkboxUseIDEProxySettings.setText("I agree with the terms && conditions of ");
		checkboxUseIDEProxySettings.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
		Link url = buildLink(wrapper, "the License Agreement", WebLink.JREBEL_EULA);
		GridData urlData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1); 
		urlData.horizontalIndent = 0;
		url.setLayoutData(urlData);
		
		Label hiddenBorderLabel = new Label(wrapper, SWT.NONE);
		hiddenBorderLabel.setText ( "    " );
		
		SelectionListener l = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The callback is optional and is skipped when null.
				if(onSelectionChanged != null) {
					onSelectionChanged.run();
				}
			}
		};
			
		checkboxUseIDEProxySettings.addSelectionListener(l);
		

		return checkboxUseIDEProxySettings;
	}

	public void setNameForPanel(String nameForPanel) {
		this.nameForPanel = nameForPanel;
	}
	@Override
	public final String getNameForPanel() {
		return nameForPanel;
	}

	@Override
	public ActivationDialogNew getDialog() {
		return dialog;
	}

	@Override
	public void setDialog(ActivationDialogNew dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public ButtonData[] getButtonData() {
		// This base class supplies no button data.
		return null;
	}

	protected void onFirstButton() {};
	protected void onSecondButton() {};
	protected void onThirdButton() {};
	
	@Override
	public void onButtonPressed(int buttonId) {
		log.trace("PanelAbstract.buttonPressed() " + buttonId);
		// Other IDs are ignored.
		switch (buttonId) {
			case 1025:
				onFirstButton();
				break;
			case 1026:
				onSecondButton();
				break;
			case 1027:
				onThirdButton();
				break;
			default:
				break;
		}

	}	
	@Override
	public void showMessage(ActivationPanelMessage message) {
		log.trace("PanelAbstract.showMessage() " + message.getType() + " " + message.getText());
		// setFieldToInvalid is passed as the callback, and it is a no-op unless a subclass
		// overrides it.
		String newMessage = processMessage(message.getText());
		log.trace(" ********* new mess " + newMessage);
		lastMessage = newMessage;
		// Without a progress label, the message is logged instead and reported as an error wrapped
		// in a RuntimeException.
		if (progressLabel != null) {
			progressLabel.setIcon(translateMessageTypeToImage(message)).setText(newMessage)
					.setTextColor(translateMessageTypeToColor(message)).show();
		} else {
			log.debug(newMessage);
			RebelLog.eclipseError("Could not show the message. Container is null.", new RuntimeException(newMessage));
		}
		// Only IN_PROGRESS disables the fields; ERROR and SUCCESS re-enable them.
		if(message.getType().equals(ActivationPanelMessage.Type.IN_PROGRESS)) {
			disableFormFields();
		}
		else {
			enableFormFields();
		}
	}


	private static Image translateMessageTypeToImage(ActivationPanelMessage message) {
		switch (message.getType()) {
			case ERROR:
				return RebelImage.MESSAGE_ERROR.getImage();
			case IN_PROGRESS:
				return RebelImage.MESSAGE_INFO.getImage();
			case SUCCESS:
				return RebelImage.MESSAGE_SUCCESS.getImage();
			default:
				// Any other type gets no icon, and the color mapping below falls back to black.
				return null;
		}
	}

	private static int translateMessageTypeToColor(ActivationPanelMessage message) {
		switch (message.getType()) {
			case ERROR:
				return SWT.COLOR_RED;
			case IN_PROGRESS:
				return SWT.COLOR_BLUE;
			case SUCCESS:
				return SWT.COLOR_DARK_GREEN;
			default:
				return SWT.COLOR_BLACK;
		}
	}

	protected String processMessage(String message) {
		return Messages.processMessage(message, this::setFieldToInvalid);
	}
	public String getMessage() {
		// Returns null whenever there is no progress label, even though lastMessage was still
		// stored.
		return progressLabel == null ? null : lastMessage;
	}
	
	@Override
	public void clearMessage() {
		// After this call, getMessage returns an empty string as long as a progress label exists.
		lastMessage = "";
		if(progressLabel != null) {
			progressLabel.hide();
		}
		enableFormFields();
	}

	/**
	 * No-op in the base class.
	 */
	@Override
	public void setFieldToInvalid(String fieldName) {
		// no fields nor validation
	}

	@Override
	public void disableFormFields() {
		// no fields nor validation
	}

	@Override
	public void enableFormFields() {
		// no fields nor validation
	}
	
	@Override
	public void onClose() {
		// no resources to clean up in this base class
	}
	

	
}
