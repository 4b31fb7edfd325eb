/*
 * A single SWT button, such as a checkbox, wrapped in a white cell so it fits the bordered grids.
 * The outer composite fills its grid cell with a one-pixel margin, and an inner composite centers
 * the button. The public methods forward to the button, so callers never touch it directly.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public final class SpacedButton extends Composite {

  private Button button;

  public SpacedButton(Composite container, int style, String tooltip) {
    super(container, SWT.NONE);
    setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    GridLayout containerLayout= new GridLayout(1, false);
    containerLayout.marginHeight= 1;
    containerLayout.marginWidth= 1;
    setLayout(containerLayout);
    // Fill and grab in both directions so the white cell covers its whole grid cell and the gray
    // grid background shows only in the spacing.
    setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    Composite buttonComposite= new Composite(this, SWT.NONE);
    GridData buttonCompositeLayoutData= new GridData(GridData.FILL, GridData.FILL, true, true);
    buttonComposite.setLayoutData(buttonCompositeLayoutData);
    GridLayout grid = new GridLayout();
    buttonComposite.setLayout(grid);
    button = new Button(buttonComposite,style);
    button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
    if (tooltip != null) {
      button.setToolTipText(tooltip);
    }
  }

  public void addSelectionListener(SelectionListener listener) {
    button.addSelectionListener(listener);
  }

  public boolean getSelection() {
    return button.getSelection();
  }

  public void setSelection(boolean selection) {
    button.setSelection(selection);
  }

  public void setGrayed(boolean grayed) {
    button.setGrayed(grayed);
  }
}
