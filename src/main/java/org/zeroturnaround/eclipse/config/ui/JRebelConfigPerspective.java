/*
 * Defines an Eclipse perspective that hides the editor area and fills the page with the
 * configuration view. It also offers a static helper that asks JRebelConfigCenter to close the
 * perspective when it is the active page's current one.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;

/**
 * The configuration center perspective: the JRebelConfigView alone, filling the window.
 */
public class JRebelConfigPerspective implements IPerspectiveFactory {

  public static final String ID = "org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective";

  @Override
  public void createInitialLayout(IPageLayout layout) {
    layout.setEditorAreaVisible(false);
    // A ratio of 1.0 next to the hidden editor area gives the view all the space, and false hides
    // its title bar.
    layout.addStandaloneView(JRebelConfigView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
  }

  /**
   * Closes this perspective when it is the current one of the active page.
   */
  public static void deactivateIfActive() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    // Each lookup may yield null, for example when no window is active, and the chain then closes
    // nothing.
    IWorkbenchPage page = window == null ? null : window.getActivePage();
    IPerspectiveDescriptor perspective = page == null ? null : page.getPerspective();
    if (perspective != null && ID.equals(perspective.getId())) {
      JRebelConfigCenter.closeConfigPerspective();
    }
  }
}
