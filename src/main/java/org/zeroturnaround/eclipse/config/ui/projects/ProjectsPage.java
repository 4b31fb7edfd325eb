/*
 * Builds the projects configuration page as two columns inside one composite: a heading, a
 * scrollable projects grid and a link to the startup settings on the left, and a help panel on the
 * right. The constructor and updateContent both build the widgets through createPageContents;
 * updateContent first disposes the old children of mainComposite. A static flag shared by every
 * instance asks for one rebuild: redrawOnOpen sets it, and the next onTabSelected clears it and
 * rebuilds. Following the link marks the guide's project configuration step complete and then
 * opens the startup view.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.AbstractPage;
import org.zeroturnaround.eclipse.config.ui.IRebelConfigView;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.BoldLabel;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

public final class ProjectsPage extends AbstractPage {

  /**
   * Static, so one redrawOnOpen call reaches whichever page instance is selected next; getAndSet
   * in onTabSelected consumes it so that only one rebuild follows each request.
   */
  private static final AtomicBoolean redrawOnTabOpen = new AtomicBoolean(false);

  /**
   * Built in a field initializer, which runs after the superclass constructor, so the inherited
   * toolkit is already available here; clearContents reuses this composite across rebuilds instead
   * of replacing it.
   */
  private final Composite mainComposite = toolkit.createComposite(this);

  // mainComposite 
  //   column 1 
  //    -> bold label, projects grid
  //    -> "Next -> review your startup settings" link
  //   column 2
  //    -> introduction panel "Configuring projects with JRebel"

  public ProjectsPage(Composite parent, IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Projects");
    createPageContents();
  }

  private void createPageContents() {
    addDisposeListener((e) -> toolkit.dispose());
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    // FillLayout makes mainComposite, the page's only direct child, fill the whole page.
    setLayout(new FillLayout());
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.horizontalSpacing = 10;
    gridLayout.marginLeft = 10;
    gridLayout.marginTop = 5;
    mainComposite.setLayout(gridLayout);

    Composite leftColumn = toolkit.createComposite(mainComposite, SWT.NONE);
    GridData leftColumnLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
    // The left column never grabs extra horizontal space, but it keeps at least 650 pixels so the
    // projects grid stays readable; the right column takes any remaining width.
    leftColumnLayoutData.minimumWidth = 650;
    leftColumn.setLayoutData(leftColumnLayoutData);
    toolkit.paintBordersFor(leftColumn);
    GridLayout leftColumnGridLayout = new GridLayout(1, false);
    leftColumnGridLayout.verticalSpacing = 10;
    leftColumnGridLayout.marginWidth = 0;
    leftColumn.setLayout(leftColumnGridLayout);

    createContents(leftColumn);

    Composite rightColumn = toolkit.createComposite(mainComposite, SWT.NONE);
    GridLayout rightColumnLayout = new GridLayout(1, false);
    rightColumnLayout.marginHeight = 20;
    rightColumnLayout.marginWidth = 20;
    rightColumn.setLayout(rightColumnLayout);
    GridData rightColumnLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    rightColumn.setLayoutData(rightColumnLayoutData);

    createIntroductionPanel(rightColumn);

    // Building the page from scratch already shows current data, so a pending redraw request is
    // dropped here.
    redrawOnTabOpen.set(false);
  }

  private void createContents(Composite outerParent) {
    new BoldLabel(outerParent, "Configure projects and applications for JRebel");
    // The grid and link sit inside a scroll area so a long project list can scroll within the left
    // column.
    ScrollBars scrollBars = new ScrollBars(outerParent, SWT.H_SCROLL | SWT.V_SCROLL);
    Composite content = scrollBars.content;
    Composite composite = toolkit.createComposite(content);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    composite.setLayout(layout);

    new ProjectsGrid(composite);

    addStartupSettingsLink(composite);
    // Called after the grid and link are added so the scroll area can resize to its new content.
    scrollBars.contentsChanged();
  }

  private void addStartupSettingsLink(Composite container) {
    // Marks the guide step complete before the startup view opens, so the guide state is already
    // updated when that view appears.
    Listener listener = (event) -> {
      markProjectConfigCompleted();
      JRebelConfigCenter.openStartup();
    };
    new ZtLabel(container) //
        .text("Next \u2192 ") //
        .link("review your startup settings.", listener);
  }

  private void markProjectConfigCompleted() {
    // Only touches the guide step while the guide messenger is neither disabled nor complete.
    if (!GuideModel.getInstance().getMessenger().isDisabledOrComplete()) {
      GuideModel.getInstance().getGuideModelSteps().get(GuideModel.Step.PROJECT_CONFIGURATION).markCompleted();
    }
  }

  private void createIntroductionPanel(Composite outerParent) {
    Composite parent = new Composite(outerParent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 20;
    layout.marginWidth = 20;
    // The help panel is aligned to the top right of the right column and uses the system widget
    // background colour.
    GridData gridData = new GridData(SWT.RIGHT, SWT.TOP, true, true, 1, 1);
    parent.setLayout(layout);
    parent.setLayoutData(gridData);
    parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

    new ZtLabel(parent).bold("Configuring projects with JRebel");

    new ZtLabel(parent).text("Select").image(RebelImage.JREBEL.getImage()) //
        .text(" to enable JRebel for the project. This will add").newline().text("the rebel.xml configuration file to the project.");

    new ZtLabel(parent).text("Select").image(RebelImage.JREBEL_CLOUD.getImage()) //
        .text(" to enable remote server support for the project.").newline() //
        .text("This will add rebel-remote.xml to the project.");
    new ZtLabel(parent).text("Press ").image(RebelImage.EDIT_PENCIL.getImage()).text(" to configure JRebel settings for this project.");
  }

  @Override
  public void updateContent() {
    // Disposes and rebuilds the whole page content, then packs so the page recomputes its size for
    // the new widgets.
    clearContents();
    createPageContents();
    pack();
  }

  @Override
  public void onTabSelected() {
    // Rebuilds only if redrawOnOpen was called since the last build; the flag is cleared in the
    // same atomic step.
    if (redrawOnTabOpen.getAndSet(false)) {
      updateContent();
    }
  }

  public static void redrawOnOpen() {
    redrawOnTabOpen.set(true);
  }

  private void clearContents() {
    // Only children of mainComposite are disposed; mainComposite stays and is filled again by
    // createPageContents.
    for (Control child : mainComposite.getChildren()) {
      child.dispose();
    }
    pack();
  }

}
