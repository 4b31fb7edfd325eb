/*
 * A grid cell with one left-aligned label whose text passes through IdeStringUtils.ellipsify. The
 * cell has a width hint, 400 by default, and an optional system background colour.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.common.util.IdeStringUtils;

public final class SpacedTextLabel extends Composite {

  private Label label;

  public SpacedTextLabel(Composite container, int colorIndex) {
    this(container, colorIndex, 400);
  }

  public SpacedTextLabel(Composite container, int colorIndex, int widhtHint) {
    super(container, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 1;
    layout.marginWidth = 1;
    setLayout(layout);
    GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
    layoutData.widthHint = widhtHint;
    setLayoutData(layoutData);
    Composite labelComposite = new Composite(this, SWT.NONE);
    labelComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    GridLayout labelCompositeLayout = new GridLayout();
    labelComposite.setLayout(labelCompositeLayout);
    label = new Label(labelComposite, SWT.NONE);
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    // A value of -1 means no colour, so the cell keeps its default background; otherwise the label
    // gets the same colour so it does not stand out from the cell.
    if (colorIndex != -1) {
      Color systemColor = Display.getCurrent().getSystemColor(colorIndex);
      setBackground(systemColor);
      label.setBackground(systemColor);
    }
  }

  /**
   * Returns this so callers can create and fill the label in one expression.
   */
  public SpacedTextLabel setText(String text) {
    label.setText(IdeStringUtils.ellipsify(text));
    return this;
  }
}
