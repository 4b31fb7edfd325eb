/*
 * Builds a popup telling the user that no projects or servers are configured yet, with two links
 * underneath. One link opens the configuration overview and the other switches off the
 * jrebelNoProjectsOrServersCheck preference. Each link closes this popup through
 * NotificationManager after it acts. isSameAs treats any two popups of this exact class as the
 * same notification, whatever their state.
 */
package org.zeroturnaround.eclipse.config.notifications;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;
import org.zeroturnaround.eclipse.ui.RebelImage;

public class ConfigureJRebelNotification extends PopupNotification {

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    // Three columns let the message label span the full width on the first row, while the two
    // links sit in single columns on the row below.
    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Label label = new Label(container, SWT.WRAP);
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    label.setText("You haven't configured any projects or servers yet. Open the JRebel Configuration to do so.");

    // Read only once, when the content is built, so the link text stays as it is even if the
    // configuration view opens or closes while the popup is showing.
    boolean isConfigCenterOpen = JRebelConfigCenter.isOpen();

    // link
    Link configLink = new Link(container, SWT.NONE);
    configLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
    configLink.setText(isConfigCenterOpen ? "<a>Go to Overview page</a>" : "<a>Open JRebel Configuration</a>");
    configLink.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        JRebelConfigCenter.openOverview();
        NotificationManager.close(ConfigureJRebelNotification.this);
      }
    });

    createAdditionalLink(container);

    return container;
  }

  @Override
  public String getTitle() {
    return "Configure JRebel";
  }

  @Override
  public ImageDescriptor getTitleIcon() {
    return RebelImage.JREBEL.getDescriptor();
  }

  private void createAdditionalLink(Composite container) {

    // link
    Link configLink = new Link(container, SWT.NONE);
    configLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
    configLink.setText("<a>Don't show this again</a>");
    configLink.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Writes false under the jrebelNoProjectsOrServersCheck key in the plugin's preference
        // store; this only records the choice, and the popup is closed separately on the next
        // line.
        RebelPlugin.getDefault().getPreferenceStore().setValue("jrebelNoProjectsOrServersCheck", false);
        NotificationManager.close(ConfigureJRebelNotification.this);
      }
    });
  }

  @Override
  protected boolean isSameAs(PopupNotification obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Compares exact classes, so an instance of a subclass never counts as the same notification.
    if (obj.getClass() != getClass()) {
      return false;
    }
    // actually using the information contained in the object does not matter.
    // if class matches - they're the same.
    return true;
  }
}
