/*
 * Builds the remote-servers configuration page: a left column with a header, an "Add server"
 * button, a placeholder label and a scrollable server list, and a right column with explanatory
 * text. The constructor registers a listener on the shared remote server configurations, so each
 * change calls updateTable, which disposes and recreates the list area rather than patching it.
 * The scroll panel is created lazily on the first rebuild, so it sits below the header and
 * placeholder. Disposing the page removes the listener and disposes the form toolkit.
 */
package org.zeroturnaround.eclipse.config.ui;

import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.widgets.RemoteServerGrid;
import org.zeroturnaround.eclipse.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.remoteservers.RemoteServerDialog;
import org.zeroturnaround.eclipse.ui.swt.BoldLabel;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public final class RemoteServersPage extends AbstractPage {

  /**
   * Used as both the minimum width and the width hint of the left column, which does not grab
   * extra space, so spare width goes to the right column.
   */
  public static final int DRAW_AREA_WIDTH = 650;
  private final Composite mainComposite;
  private final Composite leftColumn;
  private Composite tableDrawArea;
  private ScrolledComposite scrolledPanel;
  private Label noServers;

  private static final Log log = Log.getInstance(RemoteServersPage.class);
  
  public RemoteServersPage(Composite parent, final IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Remote servers");
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout());
    
    mainComposite = toolkit.createComposite(this);
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginLeft = 10;
    mainComposite.setLayout(gridLayout);

    leftColumn = toolkit.createComposite(mainComposite, SWT.NONE);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
    gridData.minimumWidth = DRAW_AREA_WIDTH; 
    gridData.widthHint = DRAW_AREA_WIDTH;
    leftColumn.setLayoutData(gridData);
    toolkit.paintBordersFor(leftColumn);
    
    GridLayout leftColumnLayout = new GridLayout(1, false);
    leftColumnLayout.verticalSpacing = 3;
    leftColumnLayout.horizontalSpacing = 0;
    leftColumnLayout.marginWidth = 0;
    leftColumn.setLayout(leftColumnLayout);
    
    // server list changes may arrive from any thread, rebuild the table in the UI thread
    RemoteServerConfigurations.ChangeListener rscListener = () -> EclipseUtil.runInUiThread(RemoteServersPage.this::updateTable);
    final RemoteServerConfigurations remoteServers = IdeRemoting.getInstance().getConfigurations();
    
    // The listener is registered before the asynchronous reload starts, so any change notification
    // that reload produces reaches this page; updateTable below still draws the list as it stands
    // at construction.
    remoteServers.addListener(rscListener);
    remoteServers.reloadGlobalStorageAsync();
    // The listener captures this page, so without removing it here the shared configurations would
    // keep calling updateTable on a disposed page.
    this.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        log.trace("widgetDisposed()");
        remoteServers.removeListener(rscListener);
        toolkit.dispose();
      }
    });  
    // Header and placeholder are added first, so the scroll panel holder that updateTable creates
    // later lands beneath them in the one-column layout.
    createHeader(leftColumn);
    createNoServerLabel(leftColumn);
    
    Composite rightColumn = toolkit.createComposite(mainComposite, SWT.NONE);
    GridLayout rightColumnLayout = new GridLayout(1, false);
    rightColumnLayout.marginHeight = 20;
    rightColumnLayout.marginWidth = 20;
    rightColumn.setLayout(rightColumnLayout);
    GridData rightColumnLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);    
    rightColumn.setLayoutData(rightColumnLayoutData);
    
    createDescriptionPanel(rightColumn);
    
    updateTable();
    
    // INHERIT_FORCE makes every descendant, including widgets added on later rebuilds, take the
    // left column's background.
    leftColumn.setBackgroundMode(SWT.INHERIT_FORCE);
  }

  /**
   * Returns at once after the first call. The holder's fixed 600-pixel height hint, copied to the
   * ScrolledComposite, caps the visible list height; with only V_SCROLL, taller content scrolls
   * vertically.
   */
  private void initScrolledPanel() {
    if (scrolledPanel != null) {
      return;
    }
    
    Composite scrolledPanelHolder = new Composite(leftColumn, SWT.NONE);
    GridLayout scrolledLayout = new GridLayout();
    scrolledLayout.marginHeight = 0;
    scrolledLayout.marginWidth = 0;
    scrolledPanelHolder.setLayout(scrolledLayout);
    GridData layoutDataSPH = new GridData(SWT.FILL, SWT.FILL, true, false);
    layoutDataSPH.heightHint = 600;
    scrolledPanelHolder.setLayoutData(layoutDataSPH);
    
    scrolledPanel = new ScrolledComposite(scrolledPanelHolder, SWT.V_SCROLL);
    GridData layoutDataSP = new GridData(SWT.FILL, SWT.FILL, true, false);
    layoutDataSP.heightHint = layoutDataSPH.heightHint;
    scrolledPanel.setLayoutData(layoutDataSP);
    scrolledPanel.setExpandHorizontal(true);
    scrolledPanel.setExpandVertical(true);
    scrolledPanel.setBackgroundMode(SWT.INHERIT_FORCE);
  }
  
  /**
   * Rebuilds the list from scratch, reading the server count from the shared configurations. With
   * one or more servers it shows grid, sync checkbox, a spacer label and the project-settings
   * link; with zero it shows the placeholder, a spacer and only the checkbox. Must run on the UI
   * thread, which is why the change listener goes through runInUiThread.
   */
  private void updateTable() {
    initScrolledPanel();
    reCreateTableDrawArea();
    int serverCount = IdeRemoting.getInstance().getConfigurations().getInstanceServers().size();
    if (serverCount > 0) {
      showNoServersLabel(false);
      createTable(tableDrawArea);
      createFooter(tableDrawArea);
      new Label(tableDrawArea, SWT.NONE);
      buildReviewYourProjectSettingsLink(tableDrawArea);
    }
    else {
      showNoServersLabel(true);
      new Label(tableDrawArea, SWT.NONE);
      createFooter(tableDrawArea);
    }
    // all=true re-lays out every descendant, needed because the draw area's children were just
    // replaced.
    layout(false, true);
    ScrollBars.contentsChanged(tableDrawArea);
  }
  
  private void createHeader(Composite parent) {
    Composite container = toolkit.createComposite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(2, false);
    layout.horizontalSpacing = 10;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.marginTop = 2;
    container.setLayout(layout);
    new BoldLabel(container, "Select servers for JRebel synchronization");
    Button button = new Button(container, SWT.NONE);
    button.setText("Add server");
    toolkit.adapt(button, true, true);
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        log.trace("add server pressed");
        openRemoteServerDialog();
      }
    });
  }

  /**
   * The dialog's result is ignored; the list is redrawn only when the configurations notify the
   * change listener.
   */
  void openRemoteServerDialog() {
    new RemoteServerDialog(getShell()).open();
  }
  
  private void createTable(Composite parent) {
    Composite composite = toolkit.createComposite(parent);

    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.marginTop = 18;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    composite.setLayout(layout);

    new RemoteServerGrid(composite, IdeRemoting.getInstance().getConfigurations());
  }
  
  private void createNoServerLabel(Composite parent) {
    noServers = new Label(parent, SWT.NONE);
    GridData gridData = new GridData();
    noServers.setLayoutData(gridData);
    noServers.setText("No servers configured. Press Add server to get started.");
  }
  
  /**
   * Setting exclude together with visibility removes the hidden label's space from the grid
   * layout; visibility alone would leave a blank gap. Guarded against a label not yet created or
   * already disposed.
   */
  private void showNoServersLabel(boolean visible) {
    if (noServers != null && !noServers.isDisposed()) {
      GridData gd = (GridData)noServers.getLayoutData();
      gd.exclude = !visible;
      noServers.setVisible(visible);
    }
  }

  /**
   * A new checkbox is made on each rebuild, initialized from the global sync-on-build preference
   * and writing each toggle straight back, so the preference holds the state, not the widget.
   */
  private void createFooter(Composite parent) {
    Button button = new Button(parent, SWT.CHECK);
    button.setText("Synchronize on build");
    button.setSelection(PreferenceReader.isSyncOnBuildGlobal());
    
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        log.trace("SoB checkbox new value: " + button.getSelection());
        PreferenceReader.setSyncOnBuildGlobal(button.getSelection());
      }
    });
  }
  
  /**
   * Requires initScrolledPanel to have run, since the new composite is parented to scrolledPanel.
   * Disposing the old area also disposes the grid, checkbox and link built in it; setContent hands
   * the fresh composite to the scroll panel.
   */
  private void reCreateTableDrawArea() {
    if (tableDrawArea != null) {
      tableDrawArea.dispose();
    }
    tableDrawArea = null;
    
    tableDrawArea = toolkit.createComposite(scrolledPanel);
    tableDrawArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    toolkit.paintBordersFor(tableDrawArea);
    
    GridLayout tableDrawAreaLayout = new GridLayout(1, false);
    tableDrawAreaLayout.verticalSpacing = 10;
    tableDrawAreaLayout.marginTop = 0;
    tableDrawAreaLayout.marginHeight = 0;
    tableDrawAreaLayout.marginWidth = 0;
    tableDrawArea.setLayout(tableDrawAreaLayout);
    tableDrawArea.setBackgroundMode(SWT.INHERIT_FORCE);
    
    scrolledPanel.setContent(tableDrawArea);
  }

  /**
   * On macOS the option name appears in quotes within plain text; elsewhere it is rendered bold.
   * Display.getCurrent returns the calling thread's display, so this must run on the UI thread.
   */
  private void createDescriptionPanel(Composite outerParent) {
    Composite parent = new Composite(outerParent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 20;
    layout.marginWidth = 20;
    
    GridData gridData = new GridData(SWT.END, SWT.TOP, true, true, 1, 1);
    
    parent.setLayout(layout);
    parent.setLayoutData(gridData);
    
    parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    ZtLabel label = new ZtLabel(parent).text("These servers will be used for projects configured the with ").newline();

    if (EnvironmentUtil.isMac()) {
      label.text("option 'Use all active remote servers'. Alternatively, you");
    } else {
      label.text("option").bold("Use all active remote servers.").text("Alternatively, you");
    }
    
    label.newline()
         .text("can select specific remote servers for each project from").newline()
         .text("project settings.");
  }

  /**
   * Public and static so other pages can add the same link; clicking it calls
   * JRebelConfigCenter.openProjects.
   */
  public static void buildReviewYourProjectSettingsLink(Composite container) {
    Listener listener = event -> JRebelConfigCenter.openProjects();
    new ZtLabel(container).text("Next \u2192 ").link("enable remote server support for your projects", listener).image(
            RebelImage.JREBEL_CLOUD.getImage());
  }


}
