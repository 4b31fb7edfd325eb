/*
 * An image cell for the bordered grids that can also act as a clickable button. The constructor
 * wraps a centered label in a composite with the given system colour as background. When an
 * onClick action is passed, it builds a mouse-up listener and enables click mode at once.
 * setAsClickableButton later switches between clickable mode (listener attached, normal image,
 * hand cursor) and disabled mode (listener removed, disabled image, default cursor).
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public final class SpacedIcon extends Composite {

  private Label label;

  private final Image image;

  private final MouseListener mouseListener;

  /**
   * Tracks whether mouseListener is on the label, so repeated enable or disable calls never add it
   * twice or remove it when absent.
   */
  private boolean isListenerAdded;

  /**
   * Set through setDisabledButtonImage and shown only after setAsClickableButton(false); if it was
   * never set, the label shows no image in that state.
   */
  private Image disabledImage;

  public SpacedIcon(Composite container, Image icon, int backgroundColorIndex, String tooltip) {
    this(container, icon, backgroundColorIndex, tooltip, null);
  }

  public SpacedIcon(Composite container, Image icon, int backgroundColorIndex, String tooltip, final Runnable onClick) {
    super(container, SWT.NONE);
    setBackground(Display.getCurrent().getSystemColor(backgroundColorIndex));
    GridLayout containerLayout= new GridLayout(1, false);
    containerLayout.marginHeight= 1;
    containerLayout.marginWidth= 1;
    setLayout(containerLayout);
    GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
    setLayoutData(layoutData);
    Composite labelComposite= new Composite(this, SWT.NONE);
    GridData labelCompositeLayoutData= new GridData(GridData.FILL, GridData.FILL, true, true);
    labelComposite.setLayoutData(labelCompositeLayoutData);
    GridLayout imageLabelCompositeLayout = new GridLayout();
    labelComposite.setLayout(imageLabelCompositeLayout);

    label = new Label(labelComposite, SWT.NONE);
    image = icon;
    label.setImage(icon);
    label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
    label.setToolTipText(tooltip);

    if (onClick != null) {
      mouseListener =
          new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
              onClick.run();
            }
          };
      setAsClickableButton(true);
    } else mouseListener = null;
  }

  public void setDisabledButtonImage(Image disabledImage) {
    this.disabledImage = disabledImage;
  }

  public void setAsClickableButton(boolean enabled) {
    if (enabled) {
      if (!isListenerAdded) {
        label.addMouseListener(mouseListener);
        isListenerAdded = true;
      }
      label.setImage(image);
      setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
    } else {
      if (isListenerAdded) {
        label.removeMouseListener(mouseListener);
        isListenerAdded = false;
      }
      label.setImage(disabledImage == null ? null : disabledImage);
      setCursor(null);
    }

    // Relayout because swapping the image may change the label's size.
    layout();
  }
}
