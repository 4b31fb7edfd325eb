/*
 * The workbench view that hosts the configuration tabs. createPartControl initializes the
 * configuration, builds the form with Back and Close toolbar actions, adds five pages to a
 * CTabFolder and selects the overview. The openPage methods select a tab by exact page class and
 * then fire the folder's selection listener by hand, which refreshes the header, the Back action
 * state and the page's onTabSelected hook. init rejects any perspective other than the
 * configuration perspective and installs a part listener that hides the editor area. dispose
 * removes both listeners.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.ViewPart;
import org.zeroturnaround.eclipse.config.components.PartLifecycleAdapter;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.eclipse.config.ui.projects.ProjectsPage;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenario;

public class JRebelConfigView extends ViewPart implements IRebelConfigView {

  private static final Log  log = Log.getInstance(JRebelConfigView.class);

  public static final String ID = "org.zeroturnaround.eclipse.config.ui.JRebelConfigView"; //$NON-NLS-1$

  /**
   * The toolkit is created on the UI thread with the view and is disposed in dispose().
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private final JRebelConfiguration configuration = JRebelConfiguration.getDefault();
  private final PreferenceConfiguration prefsConfig = new PreferenceConfiguration();
  /**
   * Holds the pages after configureTabItem, so dispose() can dispose them explicitly.
   */
  private final List<Composite> disposables = new ArrayList<>();

  private Form form;
  private CTabFolder tabFolder;
  private List<AbstractPage> pages;
  private OverviewPage overviewPage;
  private Action backAction;
  private Action closeAction;
  private IPerspectiveListener perspectiveListener;
  private PartLifecycleAdapter partListener;

  /**
   * Create contents of the view part.
   */
  @Override
  public void createPartControl(Composite parent) {
    // Configuration is initialized before any page is built, and the actions are created before
    // the toolbar receives them.
    this.loadConfiguration();
    this.createActions();

    Composite container = toolkit.createComposite(parent, SWT.NONE);
    toolkit.paintBordersFor(container);
    container.setLayout(new FillLayout(SWT.HORIZONTAL));

    this.form = toolkit.createForm(container);
    this.form.setImage(RebelImage.JREBEL.getImage());

    toolkit.paintBordersFor(this.form);
    toolkit.decorateFormHeading(this.form);
    this.form.setText("JRebel Configuration");

    final GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginTop = 5;
    gridLayout.marginHeight = 0;
    form.getBody().setLayout(gridLayout);

    form.getToolBarManager().add(this.backAction);
    form.getToolBarManager().add(this.closeAction);
    form.getToolBarManager().update(true);

    this.tabFolder = new CTabFolder(form.getBody(), SWT.BORDER | SWT.FLAT);
    this.tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    this.tabFolder.setSimple(false);

    toolkit.adapt(tabFolder);
    toolkit.paintBordersFor(tabFolder);

    this.tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

    // Runs for user clicks and for the manual notification in setTabFolderSelectionToClass. Back
    // is enabled on every tab except index 0, which holds the overview because it is added first.
    this.tabFolder.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        form.setText("JRebel Configuration");
        backAction.setEnabled(tabFolder.getSelectionIndex() > 0);

        AbstractPage page = (AbstractPage) tabFolder.getSelection().getControl();
        page.onTabSelected();
      }
    });

    final int pageAlign = SWT.NONE;

    // The order of additions is the tab order, so the overview must stay first for the Back action
    // logic.
    this.pages = new ArrayList<>();

    this.overviewPage = new OverviewPage(this.tabFolder, this);
    this.pages.add(this.overviewPage);
    this.pages.add(new ProjectsPage(this.tabFolder, this));
    this.pages.add(new StartupPage(this.tabFolder, this));
    this.pages.add(new RemoteServersPage(this.tabFolder, this));
    this.pages.add(new AdvancedPage(this.tabFolder, this));

    for (AbstractPage page : this.pages) {
      this.configureTabItem(page, pageAlign);
    }

    this.setupPerspectiveListener();

    // Must come last: the tabs and listener must already exist for the selection and notification
    // to work.
    this.openPageOverview();
  }

  /**
   * Returns true only if the view was open on the active page and was hidden.
   */
  public static boolean hideViewIfPresented() {
    boolean found = false;

    final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    final IViewPart view = page.findView(JRebelConfigView.ID);
    if (view != null) {
      found = true;
      page.hideView(view);
    }

    return found;
  }

  private void setupPerspectiveListener() {
    this.perspectiveListener = this.createPerspectiveListener();
    // Only the active window receives the listener, while dispose() removes it from every window,
    // which covers whichever window that was.
    PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(this.perspectiveListener);
  }

  private IPerspectiveListener createPerspectiveListener() {
    return new IPerspectiveListener() {

      @Override
      public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {}

      @Override
      public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        // The tabs are refreshed only when the configuration perspective becomes active, letting
        // pages pick up changes made elsewhere.
        if ("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective".equals(perspective.getId())) {
          // Update page content that might have changed
          updateTabs();
        }
      }
    };
  }

  private void updateTabs() {
    for (final AbstractPage tabItem : this.pages) {
      tabItem.updateContent();
    }
  }

  private void configureTabItem(final AbstractPage page, final int pageAlign) {
    CTabItem tabItem = new CTabItem(this.tabFolder, pageAlign);
    tabItem.setText(page.getPageTitle());
    tabItem.setControl(page);

    toolkit.paintBordersFor(page);

    this.disposables.add(page);
  }

  private void loadConfiguration() {
    configuration.init();
  }

  @Override
  public void dispose() {
    // Disposal order: preferences, then pages, then the toolkit that painted them, then the
    // workbench listeners, and finally the part itself.
    this.prefsConfig.dispose();

    for (Composite disposable : this.disposables) {
      disposable.dispose();
    }

    this.toolkit.dispose();

    // partListener is null if init() threw before assigning it.
    if (this.partListener != null) {
      getSite().getPage().removePartListener(this.partListener);
    }

    if (this.perspectiveListener != null) {
      for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
        window.removePerspectiveListener(this.perspectiveListener);
      }
    }

    super.dispose();
  }

  private void createActions() {
    this.backAction = new Action("Back to Overview", RebelImage.BACKWARDS_NAV.getDescriptor()) {
      @Override
      public void run() {
        openPageOverview();
      }
    };

    this.closeAction = new Action("Close Perspective", RebelImage.CLOSE_PERSPECTIVE.getDescriptor()) {
      @Override
      public void run() {
        JRebelConfigCenter.closeConfigPerspective();
      }
    };
  }

  @Override
  public void setFocus() {}

  @Override
  public JRebelConfiguration getConfiguration() {
    return JRebelConfigView.this.configuration;
  }

  public void openPageOverview() {
    this.setTabFolderSelectionToClass(OverviewPage.class);
  }

  public void openPageStartup(final StartupScenario scenario) {
    final StartupPage page = this.setTabFolderSelectionToClass(StartupPage.class);

    if (page != null) {
      page.selectScenario(scenario);
    }
  }

  public void openPageProjects() {
    this.setTabFolderSelectionToClass(ProjectsPage.class);
  }

  public void openPageRemoteServers(final boolean openDialogAutomatically) {
    final RemoteServersPage page = this.setTabFolderSelectionToClass(RemoteServersPage.class);

    if (openDialogAutomatically && page != null) {
      page.openRemoteServerDialog();
    }
  }

  @Override
  public void openPageAdvanced() {
    this.setTabFolderSelectionToClass(AdvancedPage.class);
  }

  /**
   * The match uses exact class equality, so a subclass of the requested page does not match. With
   * no match the selection stays, the listener still fires for the current tab, and null is
   * returned, which the callers check.
   */
  private <T extends AbstractPage> T setTabFolderSelectionToClass(final Class<T> pageClass) {
    T selected = null;

    for (CTabItem item : this.tabFolder.getItems()) {
      if (pageClass.equals(item.getControl().getClass())) {
        this.tabFolder.setSelection(item);
        selected = (T) item.getControl();
        break;
      }
    }

    // A programmatic setSelection on a CTabFolder does not raise a selection event. Notifying
    // explicitly keeps the header, the Back action and onTabSelected in step with user clicks.
    this.tabFolder.notifyListeners(SWT.Selection, null);

    return selected;
  }

  @Override
  public void openPageActivation() {
    // The dialog is shown with the last licensing status known to the Watcher, parented to the
    // overview page's shell.
    LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
    new ActivationDialogNew(this.getOverviewPage().getShell(), status).open();
  }

  @Override
  public PreferenceConfiguration getPrefsConfig() {
    return this.prefsConfig;
  }

  @Override
  public OverviewPage getOverviewPage() {
    return this.overviewPage;
  }

  @Override
  public void init(IViewSite site) throws PartInitException {
    super.init(site);

    IPerspectiveDescriptor currentPerspective = site.getPage().getPerspective();

    // Opening the view in any other perspective fails with a PartInitException after the error is
    // logged, so the part is never created there.
    if (!"org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective".equals(currentPerspective.getId())) {
      log.error(String.format("JRebel Configuration view can only be opened in the JRebel Configuration perspective! Current perspective: %s", currentPerspective.getId()));
      throw new PartInitException("The JRebel Configuration view can only be opened via the JRebel Configuration perspective. First close the current view, then open Help > JRebel > Configuration.");
    }

    // Fires for any part closing on the page. The editor area stays visible if a server editor or
    // an editor named rebel.xml is still open. Otherwise it is hidden, but only while the
    // configuration perspective is current.
    this.partListener = new PartLifecycleAdapter() {
      @Override
      public void partClosed(IWorkbenchPartReference partRef) {
        boolean keepEditorsVisible = false;

        for (IEditorReference edRef : partRef.getPage().getEditorReferences()) {
          if ("org.eclipse.wst.server.ui.editor".equals(edRef.getId())) {
            keepEditorsVisible = true;
            break;
          }

          if ("rebel.xml".equals(edRef.getName())) {
            keepEditorsVisible = true;
            break;
          }
        }

        if (!keepEditorsVisible) {
          IWorkbenchPage page = partRef.getPage();
          IPerspectiveDescriptor perspective = page.getPerspective();
          if (perspective != null && "org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective".equals(perspective.getId())) {
            page.setEditorAreaVisible(false);
          }
        }
      }
    };
    site.getPage().addPartListener(this.partListener);
  }
}
