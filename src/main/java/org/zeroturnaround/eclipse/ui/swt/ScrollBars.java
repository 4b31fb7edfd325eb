/*
 * Wraps a parent composite in a ScrolledComposite that holds one single-column content composite,
 * and keeps the scrollable area sized to the content's preferred size. After adding or removing
 * children, callers invoke contentsChanged, either on the instance or statically from any nested
 * composite. That call finds the enclosing ScrolledComposite, sets its minimum height and/or width
 * from the scroll styles recorded at construction, and re-lays it out.
 */
package org.zeroturnaround.eclipse.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Can be used with any Composite (not only with ScrolledComposite). 
 */
public class ScrollBars {

  /**
   * The constructor stores the requested scroll styles on the ScrolledComposite under this key,
   * and getStyle reads them back.
   */
  private static final String KEY_INTENDED_STYLE = "KEY_INTENDED_STYLE";

  public final ScrolledComposite scrolledComposite;
  public final Composite content;

  /**
   * 
   * @param scrollStyles only scrollstyles (as opposed to Composite). 
   *  For example SWT.V_SCROLL vertical-only scrollbar. If horizontal is set
   *  then {@link #contentsChanged()} will resize the composite accordingly.
   */
  public ScrollBars(Composite parent, int scrollStyles) {
    // Forcing background inheritance lets the scroll area and content show the parent's
    // background.
    parent.setBackgroundMode( SWT.INHERIT_FORCE);

    scrolledComposite = new ScrolledComposite(parent, scrollStyles);
    scrolledComposite.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));
    scrolledComposite.setExpandHorizontal(true);
    scrolledComposite.setExpandVertical(true);
    scrolledComposite.setBackgroundMode(SWT.INHERIT_FORCE);
    // Recorded so later minimum-size decisions use the styles that were asked for rather than what
    // the widget reports.
    scrolledComposite.setData(KEY_INTENDED_STYLE, scrollStyles);

    content = new Composite(scrolledComposite, SWT.NONE);
    content.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    GridLayout contentLayout = new GridLayout(1,false);
    contentLayout.verticalSpacing = 0;
    contentLayout.marginTop = 15;
    contentLayout.marginHeight = 0;
    contentLayout.marginWidth = 0;
    content.setLayout( contentLayout);
    scrolledComposite.setContent(content);
  }

  public void contentsChanged() {
    // The field's type is ScrolledComposite, so the private overload is chosen and no parent walk
    // happens.
    contentsChanged( scrolledComposite);
  }

  public static void contentsChanged(Composite contentOfScrolledComposite) {
    // Request that the scrolledComposite around inserted composite follow largest-width
    // find the ScrolledComposite above content
    Control c = contentOfScrolledComposite;
    // The walk starts at the parent, so the argument itself never matches, and it stops at the
    // first ScrolledComposite or at a control with no parent, in which case nothing changes.
    do {
      c = c.getParent(); 
    } while (c!= null && c.getParent() != null && ((c instanceof ScrolledComposite) == false));
    
    if (c instanceof ScrolledComposite) {
      ScrolledComposite scrolledComposite = (ScrolledComposite) c;
      
      contentsChanged(scrolledComposite);
    }
  }

  private static void contentsChanged(ScrolledComposite scrolledComposite) {
    // For example, content preferring 300x900 under V_SCROLL alone gets a minimum height of 900,
    // while its width keeps following the viewport through expand-horizontal.
    Point preferredSize = scrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    
    if (isVerticallyScrollable(scrolledComposite))  {
      scrolledComposite.setMinHeight( preferredSize.y);
    }
    if (isHorizontallyScrollable( scrolledComposite)) {
      scrolledComposite.setMinWidth( preferredSize.x);
    }
    
    // All descendants are laid out again so the new minimum sizes take effect.
    scrolledComposite.layout(false, true);
  }
  
  private static boolean isVerticallyScrollable( Widget widget) {
    if ((getStyle(widget) & SWT.V_SCROLL) != 0) {
      return true;
    }
    return false;
  }
  
  private static boolean isHorizontallyScrollable( Widget widget) {
    if ((getStyle(widget) & SWT.H_SCROLL) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * A composite not created by this class has no stored value, so its own style bits are used.
   */
  private static int getStyle(Widget widget) {
    Integer style = (Integer) widget.getData(KEY_INTENDED_STYLE);
    if (style != null) {
      return style;
    }
    return widget.getStyle();
  }
  
}
