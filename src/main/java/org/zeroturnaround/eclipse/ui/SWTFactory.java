package org.zeroturnaround.eclipse.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Builds grid-laid-out containers for launch tabs and preference pages. Each one takes the
 * parent's font and is laid out with GridData(fill), spanning hspan parent columns.
 */
public class SWTFactory {

  public static Group createGroup(Composite parent, String text, int columns, int hspan, int fill) {
    Group group = new Group(parent, SWT.NONE);
    group.setText(text);
    return layout(group, columns, hspan, fill);
  }

  public static Composite createComposite(Composite parent, int columns, int hspan, int fill) {
    return layout(new Composite(parent, SWT.NONE), columns, hspan, fill);
  }

  private static <T extends Composite> T layout(T comp, int columns, int hspan, int fill) {
    comp.setLayout(new GridLayout(columns, false));
    comp.setFont(comp.getParent().getFont());
    GridData gd = new GridData(fill);
    gd.horizontalSpan = hspan;
    comp.setLayoutData(gd);
    return comp;
  }
}
