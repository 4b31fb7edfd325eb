/*
 * Builds an Eclipse project property page that sets how the project syncs to JRebel remote
 * servers: off, all active workspace servers, or an explicit subset. The radios sit in a
 * two-column grid, and each radio owns a bottom panel held in a stack layout. onRadioChange raises
 * the chosen panel, updates the redeploy hint and the delete-files checkbox, and resizes the
 * enclosing ScrolledComposite. Listeners on the shared remote server configurations rebuild two of
 * the panels when the configurations change, and they are removed when the stack panel is
 * disposed. performOk checks an explicit choice, stores it and passes the chosen mode to the
 * remoting provider.
 */
package org.zeroturnaround.eclipse.properties;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ChangeListener;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.swt.BoldLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

// Properties Page implementation
public class JRebelRemoteServerPropertiesPage extends AbstractJRebelPropertiesPage {

  /**
   * Lower bound for the dialog width: createContents widens a narrower shell to this value and
   * keeps its height.
   */
  private static final int SHELL_MIN_WIDTH = 700;
  public static final String PAGE_ID = "org.zeroturnaround.eclipse.properties.jrebelRemoteServerPropertiesPage";
  /**
   * The only data value applyData acts on; callers pass it to open the page with the
   * explicit-servers radio chosen.
   */
  public static final String COMMAND_SELECT_EXPLICIT_SERVER = "SelectExplicitServer";

  private static final Log log = Log.getInstance(JRebelRemoteServerPropertiesPage.class);

  /**
   * Filled lazily by getRemotingClientProject and then reused for the life of the page.
   */
  private BaseRemoteModule remotingClientProject;
  /**
   * Looked up from a named hook; it resolves the project's remoting module and receives the chosen
   * mode in performOk.
   */
  IRebelRemotingProvider remotingProvider = Hooks.getHookOpt(IRebelRemotingProvider.class, "org.zeroturnaround.eclipse.remotingProvider");

  private Button deleteFilesOnRemoteServer;
  /**
   * Replaced each time the explicit panel is rebuilt, so performOk, onRadioChange and okToLeave
   * always act on the newest instance.
   */
  private ExplicitRemoteServersSelectionPanel explicitRemoteServersSelectionPanel;

  /**
   * Holds the three radio entries in creation order (OFF, INSTANCE, EXPLICIT_INSTANCE); lookups
   * scan it for the selected radio.
   */
  private List<RemoteServerSelection> selections = new ArrayList<RemoteServerSelection>();

  private Composite stackedBottomPanel;
  private Label redeployForChangesLabel;

  @Override
  public void applyData(Object data) {
    // Other data is ignored. Only the explicit radio ends up selected, and onRadioChange is called
    // by hand because setSelection on an SWT button sends no selection event.
    if (data instanceof String && COMMAND_SELECT_EXPLICIT_SERVER.equals(data)) {
      for (final RemoteServerSelection selection : selections) {
        selection.radio.setSelection(selection.selection.equals(ServerSelection.EXPLICIT_INSTANCE));
      }
      onRadioChange();
    }
  }

  @Override
  protected Control createContents(Composite outerParent) {
    // The wrapper stacks two rows: the radio grid on top and the stacked panels below.
    final Composite wrapper = new Composite(outerParent, SWT.NONE);
    wrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
    wrapper.setLayout(new GridLayout(1, false));

    final Composite parent = new Composite(wrapper, SWT.NONE);
    parent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
    parent.setLayout(new GridLayout(2, false));

    stackedBottomPanel = new Composite(wrapper, SWT.NONE);
    // A minimum height of 50 keeps the lower area from collapsing when the top panel, such as the
    // empty Off panel, has almost no height.
    stackedBottomPanel.setLayout(new ResizeableStackLayout(50));
    stackedBottomPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    // Must run before onRadioChange, which reads the radios, the label and the checkbox created
    // here.
    createRadios(parent, stackedBottomPanel);
    // Started only after createRadios has registered its configuration change listeners.
    IdeRemoting.getInstance().getConfigurations().reloadGlobalStorageAsync();
    onRadioChange();
    Point shellSize = getShell().getSize();
    // Example: a 600x500 shell becomes 700x500, while a 900-wide shell keeps its size.
    shellSize = new Point(Math.max(shellSize.x, SHELL_MIN_WIDTH), shellSize.y);
    getShell().setSize(shellSize);
    return parent;
  }

  @Override
  protected void applyDialogFont(Composite composite) {
    super.applyDialogFont(composite);
    // Any error while hiding the defaults button is swallowed, so the page still opens.
    try {
      final Button defaultsButton = getDefaultsButton();
      if (defaultsButton != null) {
        defaultsButton.setVisible(false);
      }
    }
    catch (Throwable e) {
      // hiding the defaults button is best effort
    }
  }

  /**
   * Each radio fills the first of the two grid columns; the second column holds a spacer label or
   * the server link. Each radio is paired in selections with its mode and its panel in the stack.
   */
  private void createRadios(final Composite parent, final Composite bottomPanel) {
    {
      final RemoteServerSelection selection = new RemoteServerSelection();
      selection.radio = createRadio(parent, "Off");
      selection.selection = ServerSelection.OFF;
      selection.bottomPanel = createEmptyPanel(bottomPanel);
      this.selections .add(selection);
    }

    new Label(parent, SWT.NONE);

    {
      final RemoteServerSelection selection = new RemoteServerSelection();
      selection.radio = createRadio(parent, getWorkspaceRadioTitle());
      selection.selection = ServerSelection.INSTANCE;
      selection.bottomPanel = createWorkspaceServersListPanel(bottomPanel);

      // Configuration changes may be reported off the UI thread, so the rebuild is posted to it.
      // The old panel is disposed and a new one is created, then onRadioChange points topControl
      // at the new panel; without that call the stack would still reference the disposed one.
      ChangeListener redraw = () -> {
        EclipseUtil.runInUiThread(() -> {
          selection.bottomPanel.dispose();
          selection.bottomPanel = createWorkspaceServersListPanel(bottomPanel);
          onRadioChange();
        });
      };

      IdeRemoting.getInstance().getConfigurations().addListener(redraw);
      // Unregisters from the global configurations when the stack panel goes away, so later
      // changes do not touch disposed widgets.
      bottomPanel.addDisposeListener(e -> IdeRemoting.getInstance().getConfigurations().removeListener(redraw));
      this.selections.add(selection);
    }

    // Fills the second column of the workspace radio's row.
    createWorkspaceServerLink(parent);

    {
      final RemoteServerSelection selection = new RemoteServerSelection();
      selection.radio = createRadio(parent, "Select specific workspace servers for this project");
      selection.selection = ServerSelection.EXPLICIT_INSTANCE;
      selection.bottomPanel = createExplicitWorkspaceServersGridPanel(bottomPanel);

      ChangeListener redraw = () -> {
        EclipseUtil.runInUiThread(() -> {
          selection.bottomPanel.dispose();
          // Rebuilding also replaces explicitRemoteServersSelectionPanel with a fresh instance.
          selection.bottomPanel = createExplicitWorkspaceServersGridPanel(bottomPanel);
          onRadioChange();
        });
      };

      IdeRemoting.getInstance().getConfigurations().addListener(redraw);
      bottomPanel.addDisposeListener(e -> IdeRemoting.getInstance().getConfigurations().removeListener(redraw));
      this.selections.add(selection);
    }

    {
      Composite redeployLabelWrapper = new Composite(parent, SWT.NONE);
      redeployLabelWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
      GridLayout redeployWrapperLayout = new GridLayout(1, false);
      redeployWrapperLayout.marginHeight = 10;
      redeployLabelWrapper.setLayout(redeployWrapperLayout);
      redeployForChangesLabel = new Label(redeployLabelWrapper, SWT.NONE);
      redeployForChangesLabel.setText("This will enable remote server support. Redeploy project to apply configuration.");
      redeployForChangesLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
      // Stays hidden until onRadioChange finds a non-off radio chosen while the saved mode is OFF.
      redeployForChangesLabel.setVisible(false);
    }

    // This call resolves remotingClientProject through getIdeModule, and the explicit panel has
    // already done so above, so the field read directly in the next block is set.
    final ServerSelection serverSelection = getSavedConfigSelection();

    {
      // The initial check state comes from the module, and each toggle is written back at once
      // through onDeleteFilesChange rather than in performOk.
      this.deleteFilesOnRemoteServer = createCheckbox(parent, "When a file is not found in IDE workspace, remove it from remote deployment", "JRebel finds files from IDE workspace from folders mapped in rebel.xml" , this.remotingClientProject.getDeleteFilesOnSync());
      this.deleteFilesOnRemoteServer.addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {
          onDeleteFilesChange();
        }

      });
      // The first state follows the saved mode; onRadioChange later sets it again from the
      // selected radio.
      deleteFilesOnRemoteServer.setEnabled(!serverSelection.equals(ServerSelection.OFF));
    }

    // SWT sends a selection event to both the newly selected and the deselected radio, so the
    // getSelection check makes onRadioChange run once per change.
    final SelectionAdapter radioListener = new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        Button button = (Button) e.getSource();
        if (button.getSelection()) {
          onRadioChange();
        }
      }

    };
    // Selects the radio that matches the saved mode. If no mode matches, no radio is selected and
    // getSelectedRadioValue falls back to OFF.
    for (final RemoteServerSelection selection : this.selections) {
      selection.radio.setSelection(selection.selection.equals(serverSelection));
      selection.radio.addSelectionListener(radioListener);
    }
  }

  private ServerSelection getSavedConfigSelection() {
    return IdeRemoting.getInstance().getConfigurations().getServerSelection(getIdeModule());
  }

  protected void onDeleteFilesChange() {
    this.remotingClientProject.setDeleteFilesOnSync(deleteFilesOnRemoteServer.getSelection());
  }

  private IdeModule getIdeModule() {
    return getRemotingClientProject().getIdeModule();
  }

  private void createWorkspaceServerLink(Composite parent) {
    final RemoteServerConfigurations configuration = IdeRemoting.getInstance().getConfigurations();
    // With no servers configured, the link opens the config center to add one; with servers but
    // none sync-enabled, it opens it to select some; otherwise a spacer keeps the grid aligned.
    if (configuration.getInstanceServers().isEmpty()) {
      buildLink(parent, "Add server now", true);
    }
    else if (configuration.getSyncEnabledInstanceServers().isEmpty()) {
      buildLink(parent, "Select servers now", false);
    }
    else {
      new Label(parent, SWT.NONE);
    }
  }

  /**
   * isAdding chooses the handler; both handlers close this dialog before opening the remote
   * servers page of the config center with that flag.
   */
  public Link buildLink(Composite container, String text, boolean isAdding) {
    final Link link = new Link(container, SWT.NONE);
    link.setText("<A>" + text + "</A>");
    link.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        if (isAdding) {
          onAddNewServer();
        }
        else {
          onSelectServer();
        }
      }
    });
    return link;
  }

  private void onAddNewServer() {
    getShell().close();
    JRebelConfigCenterProxy.openConfigCenterRemoteServersPage(true);
  }

  private void onSelectServer() {
    getShell().close();
    JRebelConfigCenterProxy.openConfigCenterRemoteServersPage(false);
  }

  // Creates a new radio button with the given title
  private Button createRadio(final Composite parent, final String text) {
    final Button radio = new Button(parent, SWT.RADIO);
    radio.setText(text);
    return radio;
  }

  // Creates a new checkbox with a label
  private Button createCheckbox(final Composite parent, String labelText, String tooltip, boolean initialValue) {
    Button button = new Button(parent, SWT.CHECK);
    button.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
    button.setText(labelText);
    button.setSelection(initialValue);
    button.setToolTipText(tooltip);
    return button;
  }

  /**
   * Has no layout or content; it is the panel shown for Off.
   */
  private Composite createEmptyPanel(final Composite bottomPanel) {
    final Composite parent = new Composite(bottomPanel, SWT.NONE);
    parent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    return parent;
  }

  private Composite createExplicitWorkspaceServersGridPanel(final Composite bottomPanel) {
    final Composite parent = new Composite(bottomPanel, SWT.NONE);
    parent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    parent.setLayout(new GridLayout(1, false));
    new BoldLabel(parent, "Select specific remote servers for this project");
    explicitRemoteServersSelectionPanel = new ExplicitRemoteServersSelectionPanel(parent, getRemotingClientProject());
    return parent;
  }

  private Composite createWorkspaceServersListPanel(final Composite bottomPanel) {
    final Composite parent = new Composite(bottomPanel, SWT.NONE);
    parent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    parent.setLayout(new GridLayout(1, false));
    new BoldLabel(parent, "This project will be synchronized to all active workspace servers");
    new Label(parent, SWT.NONE);

    // With no sync-enabled servers, shows an italic hint instead of the server list.
    if (IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers().isEmpty()) {
      final String message = "You have no active JRebel remote servers. Configure and activate servers via\nHelp > JRebel > Configuration > Remote servers.";
      final Label label = new Label(parent, SWT.NONE);
      label.setText(message);
      SWTUtil.setFontStyle(label, SWT.ITALIC);
    }
    else {
      new ActiveRemoteServersList(parent);
    }
    return parent;
  }

  private String getWorkspaceRadioTitle() {
    return String.format("Use all active workspace servers (%s)", getActiveServersDescription());
  }

  /**
   * Example: zero active servers gives the configured or active message, two give "a, b", and five
   * give "5 selected".
   */
  private String getActiveServersDescription() {
    final List<RemoteServerConfiguration> servers = IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers();
    if (servers.isEmpty()) {
      return getNoServersDescription();
    }
    else if (servers.size() <= 2) {
      return joinServerNames(servers);
    }
    else {
      return String.format("%d selected", servers.size());
    }
  }

  private String getNoServersDescription() {
    final RemoteServerConfigurations configuration = IdeRemoting.getInstance().getConfigurations();
    if (configuration.getInstanceServers().isEmpty()) {
      return "no servers configured";
    }
    else {
      return "no active remote servers";
    }
  }

  /**
   * Joins server names with ", " and shortens the result.
   */
  private String joinServerNames(List<RemoteServerConfiguration> servers) {
    List<String> list = new ArrayList<String>(servers.size());
    for (RemoteServerConfiguration s : servers) {
      list.add(s.getNameOrUrl());
    }

    final String names = StringUtils.join(list, ", ");
    return IdeStringUtils.ellipsify(names);
  }

  private BaseRemoteModule getRemotingClientProject() {
    // The first call asks the provider for the module of getProject(); later calls return the
    // cached one.
    if(this.remotingClientProject == null) {
      this.remotingClientProject = this.remotingProvider.getRemotingClientProject(getProject());
    }
    return this.remotingClientProject;
  }

  @Override
  public boolean performOk() {
    try {
      final ServerSelection selectedRadioValue = getSelectedRadioValue();

      if (selectedRadioValue.equals(ServerSelection.EXPLICIT_INSTANCE)) {
        final List<RemoteServerConfiguration> selectedServers = explicitRemoteServersSelectionPanel.getSelectedServers();
        // An empty explicit choice shows the warning and returns false, which keeps the dialog
        // open and saves nothing.
        if (selectedServers.isEmpty()) {
          explicitRemoteServersSelectionPanel.showNoServersSelectedWarning(true);
          return false;
        }
        IdeRemoting.getInstance().getConfigurations().setExplicitInstanceServers(getIdeModule(), selectedServers);
      }

      // Runs for every mode, OFF included; a CoreException is logged and makes the OK fail.
      this.remotingProvider.updateRemotingEnablement(getProject(), selectedRadioValue, null);
    }
    catch (final CoreException e) {
      log.error(e);
      return false;
    }
    // Reached only after the mode was saved without error.
    return super.performOk();
  }

  private ServerSelection getSelectedRadioValue() {
    for (final RemoteServerSelection selection : this.selections) {
      if (selection.radio.getSelection()) {
        return selection.selection;
      }
    }

    // Reached only when no radio is selected; the new exception supplies a stack trace, and OFF is
    // returned as a default.
    log.error("Unexpected radio button selection", new IllegalStateException());
    return ServerSelection.OFF;
  }

  private void onRadioChange() {
    log.debug("onRadioChange() " + getSelectedRadioValue());
    // Any switch of mode clears an earlier no-selection warning.
    explicitRemoteServersSelectionPanel.showNoServersSelectedWarning(false);

    boolean offButtonSelected = getSelectedRadioValue().equals(ServerSelection.OFF);

    // Example: saved OFF with INSTANCE chosen shows the hint; saved INSTANCE with
    // EXPLICIT_INSTANCE chosen hides it.
    redeployForChangesLabel.setVisible(!offButtonSelected && ServerSelection.OFF.equals(getSavedConfigSelection()));
    deleteFilesOnRemoteServer.setEnabled(!offButtonSelected);

    // top stays null when no radio is selected, and the resize method then only logs a warning.
    Composite top = null;
    for (final RemoteServerSelection selection : this.selections) {
      if (selection.radio.getSelection()) {
        ((StackLayout)stackedBottomPanel.getLayout()).topControl = selection.bottomPanel;
        top = selection.bottomPanel;
        break;
      }
    }
    resizeDialogPageScrolledComposite(top);
  }

  @Override
  public boolean okToLeave() {
    // Clears the warning so it is not still shown when the user comes back to the page.
    this.explicitRemoteServersSelectionPanel.showNoServersSelectedWarning(false);
    return super.okToLeave();
  }

  /**
   * Changes the size of the dialog's scroll region so that new/removed servers are displayed correctly
   */
  private void resizeDialogPageScrolledComposite(Composite childComposite) {
    // Walks up the parents to the ScrolledComposite that hosts the page in the dialog.
    Composite c = childComposite;
    while (c != null && !(c instanceof ScrolledComposite)) {
      c = c.getParent();
    }
    if (c == null) {
      String suffix = childComposite == null ? ", because top was null" : "";
      log.warn("Couldn't find ScrolledComposite{}", suffix);
      return;
    }

    // recompute and set the new size of our page
    getControl().setSize(this.computeSize());

    // Setting the minimum size to the page's new size lets scrollbars appear when the content
    // grows. The shell is then laid out again, with every descendant marked as changed.
    ScrolledComposite sc = (ScrolledComposite)c;
    sc.setMinSize(getControl().getSize());
    c.getShell().layout(true, true);
  }

  @Override
  public Point computeSize() {
    // Returns the page's preferred size with no width or height constraint.
    return getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
  }

  /**
   * Ties a radio to its mode and its stacked panel; the redraw listeners replace bottomPanel when
   * they rebuild it.
   */
  private static class RemoteServerSelection {
    Button radio;
    ServerSelection selection;
    Composite bottomPanel;
  }

  private static class ResizeableStackLayout extends StackLayout {

    /**
     * Floor for the height reported by computeSize.
     */
    private final int minimumHeight;

    private ResizeableStackLayout(int minimumHeight) {
      this.minimumHeight = minimumHeight;
    }

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
      final Control[] children = composite.getChildren();
      int maxWidth = 0;
      int maxHeight = this.minimumHeight;
      for (int i = 0; i < children.length; i++) {
        final Point size = children[i].computeSize(wHint, hHint, flushCache);
        maxWidth = Math.max(size.x, maxWidth);
        if (children[i] == this.topControl) {
          maxHeight = Math.max(size.y, maxHeight);
        }
      }
      int width = maxWidth + 2 * marginWidth;
      int height = maxHeight + 2 * marginHeight;
      // Explicit hints override the computed values.
      if (wHint != SWT.DEFAULT) {
        width = wHint;
      }
      if (hHint != SWT.DEFAULT) {
        height = hHint;
      }
      return new Point(width, height);
    }

  }
}
