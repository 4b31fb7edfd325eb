/*
 * An empty filler cell for grids: a composite holding one blank label, with a width and height
 * hint and an optional system background colour, used for header cells above icon columns.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public final class Spacer extends Composite {

  private static final int SPACER_DEFAULT_WIDTH = 40;

  public Spacer(Composite container, int colorIndex) {
    // Height -1 equals SWT.DEFAULT, so the height is left to the computed size; a colorIndex of -1
    // skips setting a background.
    this(container, SPACER_DEFAULT_WIDTH, -1, colorIndex);
  }

  public Spacer(Composite container, int width, int height, int colorIndex) {
    super(container, SWT.NONE);
    if (colorIndex != -1) {
      setBackground(Display.getCurrent().getSystemColor(colorIndex));
    }
    GridLayout containerLayout = new GridLayout(1, false);
    containerLayout.marginHeight = 1;
    containerLayout.marginWidth = 1;
    setLayout(containerLayout);
    GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
    layoutData.widthHint = width;
    layoutData.heightHint = height;
    setLayoutData(layoutData);
    Label label = new Label(this, SWT.NONE);
    label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
  }
}
