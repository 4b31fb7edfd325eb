/*
 * Base composite for the startup-instruction panels: a single-column layout with a left-aligned
 * bold title, plus default hooks for SWTManualPanel. Subclasses add a SWTManualPanel to this
 * composite and supply getPropertiesFormattedForOS, which is why the class is abstract.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.swt.BoldLabel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;

public abstract class SWTAbstractListPanel extends Composite implements SWTManualPanel.SWTCustomer {

  public SWTAbstractListPanel(String title, Composite parent, int style) {
    super(parent, style);
    // INHERIT_FORCE makes child widgets draw with this panel's background, which isDarkTheme then
    // inspects.
    setBackgroundMode(SWT.INHERIT_FORCE);
    setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    GridLayout layout = new GridLayout(1, true);
    layout.verticalSpacing = 10;
    layout.horizontalSpacing = 0;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    setLayout(layout);
    BoldLabel label = new BoldLabel(this, title);
    label.setAlignment(SWT.LEFT);
    label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
  }

  @Override
  public void beforeSection() {
  }

  @Override
  public boolean isDarkTheme() {
    return SWTUtil.hasDarkBackground(this);
  }

  @Override
  public Control onStartOfSection(Composite parent, PlutoInfoContainer.Record record, int itemIndex) {
    // Returning null adds no extra step, so SWTManualPanel's hook loop stops after its first call
    // and numbering starts at 1.
    return null;
  }

  @Override
  public Control onEndOfSection(Composite parent, PlutoInfoContainer.Record record, int itemIndex) {
    return null;
  }
}
