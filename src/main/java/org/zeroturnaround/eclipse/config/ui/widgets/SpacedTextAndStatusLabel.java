/*
 * A white grid cell showing a text label followed by a status label, with the status coloured blue
 * for success or red for error. Its addMouseListener also attaches the listener to every nested
 * child, so clicks anywhere in the cell reach it.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.common.util.IdeStringUtils;

public final class SpacedTextAndStatusLabel extends Composite {

  private Label textLabel;

  private Label statusLabel;

  public SpacedTextAndStatusLabel(Composite container) {
    super(container, SWT.NONE);
    GridLayout containerLayout= new GridLayout();
    containerLayout.marginHeight= 1;
    containerLayout.marginWidth= 1;
    setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    setLayout(containerLayout);
    GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
    // A width hint of 500 pixels sets the cell's preferred width; the cell still fills and grabs
    // extra space.
    layoutData.widthHint = 500;
    setLayoutData(layoutData);
    Composite labelComposite = new Composite(this, SWT.NONE);
    GridData labelCompositeLayoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
    labelComposite.setLayoutData(labelCompositeLayoutData);
    GridLayout labelCompositeLayout = new GridLayout(3, false);
    labelComposite.setLayout(labelCompositeLayout);

    textLabel = new Label(labelComposite, SWT.NONE);

    statusLabel = new Label(labelComposite, SWT.NONE);
  }

  public void setText(String text) {
    textLabel.setText(IdeStringUtils.ellipsify(text));
  }

  public void setSuccessMessage(String message) {
    statusLabel.setText(message);
    statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
    // Lays out this composite and all its descendants so the status label is resized for the new
    // message; without this, a longer message could be clipped at the old size.
    layout(true, true);
  }

  public void setErrorMessage(String message) {
    statusLabel.setText(message);
    statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
    layout(true, true);
  }

  @Override
	public void addMouseListener(MouseListener listener) {
    super.addMouseListener(listener);
    addMouseListenerToChildren(this, listener);
  }

  /**
   * Recurses depth-first through nested composites; only controls that exist at call time get the
   * listener, so children created later do not.
   */
  private static void addMouseListenerToChildren(Composite composite, MouseListener listener) {
    for (Control control : composite.getChildren()) {
      control.addMouseListener(listener);
      if (control instanceof Composite) {
        addMouseListenerToChildren((Composite) control, listener);
      }
    }
  }
}
