/*
 * Builds the body of a popup notification as one SWT link whose text each subclass supplies.
 * Clicking an anchor in that text opens it in the workbench's external browser. Subclasses can
 * append controls beneath the link.
 */
package org.zeroturnaround.eclipse.notifications;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.zeroturnaround.eclipse.RebelLog;

public abstract class SimpleLinkNotification extends PopupNotification {

  /**
   * The text goes to Link.setText, so anchor tags in it mark the clickable parts and give the URL
   * handed to linkActivated.
   */
  public abstract String getNotificationText();
  
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(1, false);
    container.setLayout(containerLayout);
    
    Link link = new Link(container, SWT.NONE);
    GridData linkData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    link.setLayoutData(linkData);
    link.setText(getNotificationText());
    // Only a plain click opens the URL; default selection is ignored.
    link.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        linkActivated(e);
      }
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
    
    // Runs after the link is added, so extra controls stack below it in the single-column grid.
    createAdditionalControls(container);
    
    return container;
  }
  
	protected void createAdditionalControls(Composite container) {

	}
  
  /**
   * A malformed URL or a browser failure is caught and logged, never thrown back into the UI.
   */
  protected void linkActivated(SelectionEvent e) {
    try {
      IWebBrowser externalBrowser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
      externalBrowser.openURL(new URL(e.text));
    } catch (Exception e1) {
      RebelLog.log(e1);
    } 
  }
}
