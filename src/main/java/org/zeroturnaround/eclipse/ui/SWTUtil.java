package org.zeroturnaround.eclipse.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.ui.internal.Workbench;
import org.jetbrains.annotations.NotNull;

public class SWTUtil {
  /**
   * Sets the visibility of the composite and, when it has GridData, excludes it from layout while invisible.
   */
  public static void setCompositeVisiblity(@NotNull Composite composite, boolean visibility) {
    composite.setVisible(visibility);
    Object layoutData = composite.getLayoutData();
    // exclude stops a hidden composite from reserving GridLayout space. The parent needs a layout
    // pass before this shows.
    if (layoutData instanceof GridData) {
      ((GridData) layoutData).exclude = !visibility;
    }
  }

  /**
   * Searches through control hierarchy and returns Control of specified type when found.
   *
   * @param container container to start search with
   * @param childClazz type of the child
   * @return first child which is an instance of childClazz, inside search range; null if not found
   */
  @SuppressWarnings("unchecked")
  public static <C extends Control> C findFirstChildOfType(Composite container, final Class<C> childClazz) {
    for (Control control : container.getChildren()) {
      // isAssignableFrom also matches subclasses. The search is depth-first: a composite's subtree
      // is searched before its later siblings.
      if (childClazz.isAssignableFrom(control.getClass())) {
        return (C) control;
      } else if (control instanceof Composite) {
        C child = findFirstChildOfType((Composite) control, childClazz);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Searches through control hierarchy and returns the first Control of specified type other than the specified (prev) Control.
   *
   * @param container container to start search with
   * @param childClazz type of the child
   * @param prev child to skip
   * @return first child which is an instance of childClazz and not prev, inside search range; null if not found
   */
  @SuppressWarnings("unchecked")
  public static <C extends Control> C findNextChildOfType(Composite container, final Class<C> childClazz, C prev) {
    for (Control control : container.getChildren()) {
      // prev and its whole subtree are skipped. The result is the first other match in traversal
      // order, not necessarily one placed after prev.
      if (control == prev) {
        continue;
      }
      if (childClazz.isAssignableFrom(control.getClass())) {
        return (C) control;
      } else if (control instanceof Composite) {
        C child = findNextChildOfType((Composite) control, childClazz, prev);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Updates the style of the font of the control.
   */
  public static void setFontStyle(Control control, int style) {
    FontData[] fontData = control.getFont().getFontData();
    // Only the first FontData entry is used. The new font holds native resources, so it is
    // disposed with the control.
    fontData[0].setStyle(style);
    final Font font = new Font(control.getParent().getDisplay(), fontData[0]);
    control.setFont(font);
    control.addDisposeListener(e -> font.dispose());
  }

  /**
   * Updates the font size of the control.
   *
   * @param percent new size in percents of the original.
   *                For example 150 means 1.5x bigger.
   */
  public static void setFontSize(Control label, int percent) {
    if (percent < 0) {
      throw new IllegalArgumentException("percent must be => 0");
    }
    FontData[] fontData = label.getFont().getFontData();
    // Integer arithmetic truncates: height 9 at 150 percent gives 13. Percent 0 gives height 0.
    fontData[0].setHeight((fontData[0].getHeight() * percent) / 100);
    final Font f = new Font(label.getDisplay(), fontData[0]);
    label.setFont(f);
    label.addDisposeListener(e -> f.dispose());
  }

  /**
   * Layout components of the control to ensure nothing is hidden or broken after layout change.
   *
   * @param control whose hierarchy needs to be revalidated
   */
  public static void revalidateLayout(Control control) {
    Control c = control;
    // Walks up from the control itself, resizing every ExpandBar item to its content height at the
    // bar's width. It stops at the first ScrolledComposite or at a control without a parent.
    do {
      if (c instanceof ExpandBar) {
        ExpandBar expandBar = (ExpandBar) c;
        ExpandItem[] items = expandBar.getItems();
        for (ExpandItem expandItem : items) {
          expandItem.setHeight(expandItem.getControl().computeSize(expandBar.getSize().x, SWT.DEFAULT, true).y);
        }
      }
      c = c.getParent();
    } while (c != null && c.getParent() != null && !(c instanceof ScrolledComposite));

    if (c instanceof ScrolledComposite) {
      ScrolledComposite scrolledComposite = (ScrolledComposite) c;
      // With both expand flags off, the content is packed to its preferred size. Otherwise the
      // minimum size is updated so scrollbars match the content.
      if (!scrolledComposite.getExpandHorizontal() && !scrolledComposite.getExpandVertical()) {
        scrolledComposite.getContent().pack(true);
      } else {
        scrolledComposite.setMinSize(scrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
      }
    }

    if (c instanceof Composite) {
      Composite composite = (Composite) c;
      // The ancestor where the walk stopped is laid out again, including all descendants.
      composite.layout(true, true);
    }
  }

  /**
   * @return if control background has dark color
   */
  public static boolean hasDarkBackground(Control control) {
    RGB backgroundColor = control.getBackground().getRGB();
    // 128 is the midpoint of the 0-255 luminance range.
    return calculateLuminance(backgroundColor) < 128;
  }

  /**
   * @return if Eclipse has dark theme enabled
   */
  public static boolean isGlobalDarkTheme() {
    try {
      // Any failure, including a missing workbench or an absent colour, is treated as a light
      // theme.
      RGB backgroundColor = Workbench.getInstance().getThemeManager().getCurrentTheme()
        .getColorRegistry().getRGB("CONTENT_ASSIST_BACKGROUND_COLOR");

      return calculateLuminance(backgroundColor) < 128;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Green weighs most. For example, (0,128,0) gives 91, which counts as dark; (40,40,40) gives 40.
   */
  private static int calculateLuminance(RGB rgbColor) {
    return  (int) (0.2126 * rgbColor.red + 0.7152 * rgbColor.green + 0.0722 * rgbColor.blue);
  }

}
