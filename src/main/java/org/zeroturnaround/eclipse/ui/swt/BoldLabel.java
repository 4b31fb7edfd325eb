/*
 * Wraps an SWT Label whose font is a bold copy of the label's default font. The bold Font belongs
 * to this label alone and is released when the label is disposed. Callers lay it out through
 * getControl, setAlignment and setLayoutData.
 */
package org.zeroturnaround.eclipse.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class BoldLabel {

  private final Label label;

  public BoldLabel(final Composite composite, final String text) {
    label = new Label(composite, SWT.NONE);
    label.setText(text);

    FontData[] fontData = label.getFont().getFontData();
    // Only the first FontData entry is restyled, and the new font is built from that entry alone.
    fontData[0].setStyle(SWT.BOLD);

    Font boldFont = new Font(composite.getDisplay(), fontData[0]);
    label.setFont(boldFont);

    // The font was created here rather than taken from a shared registry, so disposing it with the
    // label is what frees its OS handle.
    label.addDisposeListener(e -> {
      boldFont.dispose();
    });
  }

  public Control getControl() {
    return label;
  }

  public void setAlignment(int alignment) {
    label.setAlignment(alignment);
  }

  public void setLayoutData(Object o) {
    label.setLayoutData(o);
  }
}
