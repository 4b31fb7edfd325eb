/*
 * Popup for an expired or not yet activated license, tinted with its own background gradient. The
 * title passed in both labels the popup and picks the content. A title containing the
 * evaluation-expired phrase gives the expired text with a sales-page link, and any other title
 * gives the not-activated text with a link that runs the activation command. Two instances match
 * when their titles are equal.
 */
package org.zeroturnaround.eclipse.notifications;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LicenseExpiredNotification extends PopupNotification {
  private static final Log log = Log.getInstance(LicenseExpiredNotification.class);

  private final String title;

  public LicenseExpiredNotification(String title) {
    this.title = title;
  }

  @Override
  public String getTitle() {
    return this.title;
  }

  @Override
  public int getDisplayTimeInMillis() {
    return 0;
  }

  /**
   * Supplies the fixed background and foreground colors for the gradient; they do not depend on
   * the title.
   */
  @Override
  protected void setBackgroundGradient(GC gc) {
    gc.setBackground(new Color(Display.getCurrent(), 0xf3, 0xbd, 0xb1));
    gc.setForeground(new Color(Display.getCurrent(), 0xf9, 0xe7, 0xe2));
  }

  @Override
  protected boolean isSameAs(PopupNotification obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != this.getClass()) {
      return false;
    }

    LicenseExpiredNotification other = (LicenseExpiredNotification)obj;

    // StringUtils.equals treats two null titles as equal and null against non-null as different.
    return StringUtils.equals(this.title, other.title);
  }

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Link link = new Link(container, SWT.NONE);
    link.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 3, 1));

    String text;
    // The match is case-sensitive, and title must be non-null here because contains is called on
    // it directly. A title with different casing falls through to the not-activated branch.
    if (this.title.contains("EVALUATION LICENSE HAS EXPIRED")) {
      text = Messages.LicenseExpiredNotification_LicenseExpired;

      link.addSelectionListener(new SelectionListener() {

        public void widgetSelected(SelectionEvent e) {
          Program.launch("http://sales.vendor.example/?source=eclipse-popup");
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
      });
    } else {
      text = Messages.LicenseExpiredNotification_NotActivatedYet;

      link.addSelectionListener(new SelectionListener() {

        public void widgetSelected(SelectionEvent e) {
          IHandlerService handlerService = (IHandlerService)PlatformUI.getWorkbench()
              .getService(IHandlerService.class);
          final String commandId = "org.zeroturnaround.eclipse.commands.activateJRebel";

          try {
            handlerService.executeCommand(commandId, null);
          } catch (Exception e1) {
            log.error(e1);
          }

        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
      });
    }
    link.setText(text);

    return container;
  }
}
