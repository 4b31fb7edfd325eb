/*
 * Popup warning that an evaluation license will expire in a given number of days. Its content is
 * two SWT links in a three-column grid, each spanning the full width. The first opens the sales
 * page in the system browser, and the second runs the JRebel activation command through the
 * workbench handler service. Two instances count as the same notification when their day counts
 * match.
 */
package org.zeroturnaround.eclipse.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Popup notification that is displayed when the license is about to expire.
 * 
 */
public class ExpirationImminentNotification extends PopupNotification {
  private static final Log log = Log.getInstance(ExpirationImminentNotification.class);

  /**
   * Number of days shown in the text; also the only field isSameAs compares.
   */
  private final int daysLeft;

  public ExpirationImminentNotification(int daysLeft) {
    this.daysLeft = daysLeft;
  }

  @Override
  public String getTitle() {
    return Messages.ExpirationImminentNotification_NotificationTitle;
  }

  @Override
  public int getDisplayTimeInMillis() {
    return 0;
  }

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Link link = new Link(container, SWT.NONE);
    link.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 3, 1));

    // A count of exactly one uses the singular message. Any other count is the number followed by
    // the plural suffix, so 5 gives "5" plus the Days message.
    String days = daysLeft == 1 ? Messages.ExpirationImminentNotification_1Day : daysLeft
        + Messages.ExpirationImminentNotification_Days;
    String text = Messages.ExpirationImminentNotification_EvalWillExpireIn + days
        + Messages.ExpirationImminentNotification_YouCanPurchaseAt;

    link.setText(text);
    // The listener fires for a click on any anchor in the link text and always opens the same
    // sales page.
    link.addSelectionListener(new SelectionListener() {

      public void widgetSelected(SelectionEvent e) {
        Program.launch("http://sales.vendor.example/?source=eclipse-popup");
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    Link aboutLink = new Link(container, SWT.NONE);
    aboutLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 3, 1));
    aboutLink.setText(Messages.ExpirationImminentNotification_UpdateJRebelLicense);
    aboutLink.addSelectionListener(new SelectionListener() {

      public void widgetSelected(SelectionEvent e) {
        // Runs the command by its id through the handler service. Any failure to find or execute
        // it is caught and logged.
        IHandlerService handlerService = (IHandlerService)PlatformUI.getWorkbench().getService(IHandlerService.class);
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

    return container;
  }

  @Override
  protected boolean isSameAs(PopupNotification obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Requires an exact class match, so a subclass instance never compares equal.
    if (obj.getClass() != this.getClass()) {
      return false;
    }

    ExpirationImminentNotification other = (ExpirationImminentNotification)obj;

    if (this.daysLeft == other.daysLeft) {
      return true;
    }

    return false;
  }

}
