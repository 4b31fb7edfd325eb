/*
 * Builds a popup notification's body as an SWT link whose text comes from subclasses. Clicking a
 * link anchor opens the linked workspace file in its default editor. createContentArea lays out a
 * one-column container and routes link selection to linkActivated. It then lets subclasses append
 * controls below the link through createAdditionalControls. isSameAs treats two notifications of
 * the same concrete class as equal when both their titles and their texts match.
 */
package org.zeroturnaround.eclipse.notifications;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Popups with a link opening a specific file (directly specified by path).
 */
public abstract class SimpleFileLinkNotification extends PopupNotification {
  private static final Log log = Log.getInstance(SimpleFileLinkNotification.class);

  public abstract String getNotificationText();

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(1, false);
    container.setLayout(containerLayout);

    Link link = new Link(container, SWT.NONE);
    link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    link.setText(getNotificationText());
    // SWT fires widgetSelected when an anchor in the link text is clicked, and e.text carries that
    // anchor's href, or its text if it has none.
    link.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        linkActivated(e);
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
    createAdditionalControls(container);
    return container;
  }

  @Override
  public int getDisplayTimeInMillis() {
    // The popup stays visible for five seconds.
    return 5000;
  }

  protected void createAdditionalControls(Composite container) {
  }

  protected void linkActivated(SelectionEvent e) {
    try {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // e.text is read as a workspace-relative path. For example, "/proj/src/A.java" resolves to
      // A.java in project proj.
      IFile file = workspace.getRoot().getFile(new Path(e.text));
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      // The editor is picked by file name. If no default editor is registered, desc is null and
      // the resulting exception is caught below.
      IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry()
              .getDefaultEditor(file.getName());
      page.openEditor(new FileEditorInput(file), desc.getId(), true);
    } catch (Exception e1) {
      // Any failure here, such as no active window or page, is only logged.
      log.error(e1);
    }
  }

  /* for equals */
  @Override
  protected boolean isSameAs(PopupNotification obj) {

    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Comparing exact classes rather than using instanceof keeps different subclasses with
    // identical texts from matching.
    if (obj.getClass() != getClass()) {
      return false;
    }
    SimpleFileLinkNotification other = (SimpleFileLinkNotification) obj;
    // StringUtils.equals counts two null strings as equal.
    if(StringUtils.equals(other.getNotificationText(), getNotificationText())
            && StringUtils.equals(other.getTitle(), getTitle())) {
      return true;
    }
    return false;
  }

}
