/*
 * Builds the body of a popup that guides the user to the JRebel configuration center. Its
 * three-column grid holds a wrapping label with the subclass's text across all columns, then a
 * link worded by whether the center is already open, then whatever the subclass hook adds.
 * Selecting the link opens the overview page and then closes this popup through the notification
 * manager.
 */
package org.zeroturnaround.eclipse.config.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;

/**
 * Abstract notification to guide user towards JRebel Configuration Center
 */
public abstract class AbstractConfigureJRebelNotification extends PopupNotification {

  protected abstract String getNotificationText();

  /**
   * Does nothing by default; subclasses may add controls to the three-column container, and they
   * are placed after the configuration link.
   */
  protected void createAdditionalLink(Composite container) {
  }

  @Override
  public Control createContentArea(Composite parent) {

    Composite container = new Composite(parent, SWT.NONE);

    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Label label = new Label(container, SWT.WRAP);
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    label.setText(getNotificationText());

    // Read once when the content is built, so the link text stays fixed even if the center opens
    // or closes while the popup is showing.
    final boolean isConfigCenterOpen = JRebelConfigCenter.isOpen();

    Link configLink = new Link(container, SWT.NONE);
    // Spans one of the three columns and grabs extra horizontal space, leaving the remaining cells
    // for any additional link.
    configLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
    configLink.setText(isConfigCenterOpen ? "<a>Go to Overview page</a>"
                                         : "<a>Open JRebel Configuration</a>");

    configLink.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        JRebelConfigCenter.openOverview();
        NotificationManager.close(AbstractConfigureJRebelNotification.this);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    createAdditionalLink(container);

    return container;
  }

}
