/*
 * A base composite for the tabs of the configuration view. It gives every page a form toolkit, the
 * owning view, a padded title and two no-op hooks that the view calls on perspective activation
 * and on tab selection.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.ui.swt.CustomFormToolkit;

public class AbstractPage extends Composite {

  /**
   * Display.getCurrent() is only non-null on the UI thread, so pages must be constructed there.
   */
  protected final CustomFormToolkit toolkit = new CustomFormToolkit(Display.getCurrent());
  protected final IRebelConfigView configView;
  protected final List<Composite> disposables = new ArrayList<>();

  private final String pageTitle;

  public AbstractPage(Composite parent, int style, IRebelConfigView configView, String pageTitle) {
    super(parent, style);
    this.configView = configView;
    // Four spaces on each side widen the tab label, so "Startup" is shown as "    Startup    ".
    this.pageTitle = "    " + pageTitle + "    ";
  }

  public String getPageTitle() {
    return this.pageTitle;
  }

  public void updateContent() {}

  @Override
  public void dispose() {
    // Child composites registered by subclasses are disposed before the page itself.
    for (Composite disposable : this.disposables) {
      disposable.dispose();
    }

    super.dispose();
  }

  public void onTabSelected() {}
}
