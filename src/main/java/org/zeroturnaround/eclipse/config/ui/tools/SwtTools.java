/*
 * Helpers for SWT screens: increaseImage builds a larger copy of an image with blank padding on
 * chosen sides, and addSpacing inserts an empty label as a filler cell in a parent's layout.
 */
package org.zeroturnaround.eclipse.config.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SwtTools {

  /** Adds a frame (border) around the image. */
  public static Image increaseImage(Device device, Image original, int addition) {
    return increaseImage(device, original, addition, addition, addition, addition);
  }

  /**
   * The new image is the original's size plus the padding, e.g. 16x16 with top 2, bottom 2, left
   * 3, right 1 gives 20x20 with the original drawn at (3,2); the caller owns the returned image
   * and must dispose it.
   */
  public static Image increaseImage(Device device, Image original, int top, int bottom, int left, int right) {
    Rectangle rect = original.getBounds();
    rect.height += (top + bottom);
    rect.width += (left + right);
    Image ret = new Image(device, rect);
    GC gc = new GC(ret);
    gc.drawImage(original, left, top);
    gc.dispose();
    return ret;
  }

  public static void addSpacing(Composite parent) {
    addSpacing(parent, -1);
  }

  public static void addSpacing(Composite parent, int columns) {
    Label label = new Label(parent, SWT.NONE);
    // With columns zero or less the label gets no layout data and so takes a single cell.
    if (columns > 0) {
      GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      data.horizontalSpan = columns;
      label.setLayoutData(data);
    }
  }
}
