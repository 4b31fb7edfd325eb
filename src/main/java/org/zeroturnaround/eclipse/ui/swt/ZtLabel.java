/*
 * Builds a small rich label as a vertical stack of rows, each row a horizontal, non-wrapping strip
 * of Labels and Links. The fluent methods append to the current row, and newline starts another.
 * lastTooltipEnabledObject records the control that a following tooltip call targets; methods that
 * don't set it leave tooltip to warn or hit an earlier control.
 */
package org.zeroturnaround.eclipse.ui.swt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ZtLabel {
  
  private static final Log log = Log.getInstance(ZtLabel.class);

  private final Composite drawArea;
  /**
   * The row that new controls are added to; replaced by newRow.
   */
  private Composite row;
  
  
  /**
   * A last added control which can be augmented with an extra capabilites, like having tooltip 
   */
  private Control lastTooltipEnabledObject;

  public ZtLabel(Composite outerParent) {
    drawArea = new Composite(outerParent, SWT.NONE);
    drawArea.setLayout(new RowLayout(SWT.VERTICAL));
    
    newRow();
  }
  
  private void newRow() {
    // A tooltip call right after a new row has nothing to attach to and only logs a warning.
    lastTooltipEnabledObject = null;
    row = new Composite(drawArea, SWT.NONE);
    
    RowLayout layout = new RowLayout();
    // Keeps each row on one line so a row's pieces never wrap.
    layout.wrap = false;
    
    if (EnvironmentUtil.isMac()) {
      layout.spacing = 0;
    }
    
    layout.marginRight = 0;
    layout.marginLeft = 0;
    layout.marginBottom = 0;
    layout.marginTop = 0;
    row.setLayout(layout);
  }
  
  public ZtLabel text(String text) {
    Label label = new Label(row, SWT.NONE);
    label.setText(text);
    
    lastTooltipEnabledObject = label;
    
    return this;
  }
  
  /**
   * Splits on "<br />" and puts each piece in its own Link, so Link's own <a> markup works inside
   * the text. "a<br />b" gives two rows, and the row holding "b" stays current. The tooltip target
   * is cleared, so tooltip cannot follow this call.
   */
  public ZtLabel fromText(String text, Listener listener) {
    lastTooltipEnabledObject = null;
    List<String> lines = Arrays.asList(text.split("<br />"));
    Iterator<String> it = lines.iterator();
    while(it.hasNext()) {
      String line = it.next();
      Link textWithLink = new Link(row, SWT.NONE);
      textWithLink.setText(line);
      textWithLink.addListener(SWT.Selection, listener);
      if (it.hasNext()) {
        newline();
      }
    }
    return this;
  }
  
  public ZtLabel tooltip(String tooltip) {
    if (lastTooltipEnabledObject != null) {
      lastTooltipEnabledObject.setToolTipText(tooltip);
    } else {
      // The Throwable is only there so the log shows the caller's stack.
      log.warn("Couldn't add tooltip, because none of recently added components support it", new Throwable());
    }
    return this;
  }
  
  public ZtLabel bold(String text) {
    lastTooltipEnabledObject = new BoldLabel(row, text).getControl(); 

    return this;
  }
  
  public ZtLabel macSafeBold(String text) {
    // On Mac the text is added as a plain Label instead of a BoldLabel.
    if (EnvironmentUtil.isMac()) {
      return text(text);
    }
    else {
      return bold(text);
    }
  }

  public ZtLabel link(String text, Listener listener) {
    Link link = new Link(row, SWT.NONE);
    // The whole text becomes a single anchor, so the listener fires for a click anywhere on it.
    link.setText("<a>"+text+"</a>");
    link.addListener(SWT.Selection, listener);
    
    lastTooltipEnabledObject = link;
    
    return this;
  }
  
  public ZtLabel newline() {
    newRow();
    
    return this;
  }
  

  /**
   * The tooltip target is left unchanged, so a following tooltip goes to the control added before
   * the image.
   */
  public ZtLabel image(Image icon) {
    Label label = new Label(row, SWT.NONE);
    label.setImage(icon);
    
    return this;
  }

  public void setVisible(boolean visible) {
    drawArea.setVisible(visible);
  }
  
  /**
   * Returns the same control that tooltip targets, or null.
   */
  @Nullable
  public Control lastDisableableObject() {
    return lastTooltipEnabledObject;
  }

  public ZtLabel clear() {
    // Disposes every row and its controls; the packed, empty area then gets one fresh row to
    // append to.
    for (Control child: drawArea.getChildren()) {
      child.dispose();
    }
    drawArea.pack();
    newRow();
    
    return this;
  }


}
