/*
 * Base for table-like grids: it creates a container with a GridLayout of the given column count
 * and a gray background, and subclasses fill it cell by cell.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class JRebelConfigurationGrid {

  protected final Composite container;

  protected final int numberOfColumns;

  public JRebelConfigurationGrid(Composite parent, int numberOfColumns) {
    this.numberOfColumns = numberOfColumns;
    container = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    // One-pixel spacing and margins let the gray container background show between child cells
    // that paint their own backgrounds, which draws the grid lines.
    layout.horizontalSpacing = 1;
    layout.verticalSpacing = 1;
    layout.marginHeight = 1;
    layout.marginWidth = 1;
    layout.numColumns = numberOfColumns;
    container.setLayout(layout);
    container.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
  }

  protected void addSpacerHeaderCell(Composite parent) {
    new Spacer(parent, 22);
  }

}
