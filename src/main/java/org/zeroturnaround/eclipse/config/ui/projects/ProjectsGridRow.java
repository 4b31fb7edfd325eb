/*
 * Shows a single project row in the projects grid: a label, an edit icon, and checkboxes for
 * JRebel and for remote server support. Each checkbox starts a background Job that changes the
 * project's configuration. updateUi resets the checkboxes from ProjectHelper's view of the
 * project; it runs at construction, after edits, after each change and whenever the remote server
 * configurations change. Work done in job threads reaches widgets only through
 * EclipseUtil.runInUiThread. Registered SelectionChangeListeners, such as a parent group row, are
 * notified after a successful change or when the checkbox states differ from the project.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedButton;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedIcon;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextAndStatusLabel;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * A row in the projects grid. Contains controls for a specific project.
 */
class ProjectsGridRow implements IProjectsGridRow {

  /**
   * Callback that group rows use to recount checkbox states; it is invoked through the UI thread.
   */
  interface SelectionChangeListener {
    void onSelectionChanged();
  }

  private static final Log log = Log.getInstance(ProjectsGridRow.class);
  private final static ConsoleLog consoleLog = ConsoleLog.getInstance(ProjectsGridRow.class);

  private final IProject project;

  private final Composite parent;

  private final SpacedTextAndStatusLabel textCell;

  private final SpacedIcon editButton;

  private final SpacedButton jrebelEnabledCheckbox;

  private final SpacedButton remoteServerSupportEnabledCheckbox;

  /**
   * Copy-on-write, so job threads can iterate while listeners are added or removed from the UI
   * thread without a ConcurrentModificationException.
   */
  private final List<SelectionChangeListener> selectionChangeListeners = new CopyOnWriteArrayList<>();
  /**
   * Set once the parent is disposed; updateUi checks it, so deferred updates do not touch disposed
   * widgets.
   */
  private boolean parentGotDisposedEvent = false;


  ProjectsGridRow(Composite parent, IProject project, int indentLevel, String projectDescription) {
    this.project = project;
    this.parent = parent;

    textCell = new SpacedTextAndStatusLabel(parent);
    // Uses the same figure-space-and-space pattern as the group row's indent, so level 2 gives
    // four pairs.
    String indent = StringUtils.repeat("\u2007 ", indentLevel * 2);
    String text = indent + projectDescription;
    textCell.setText(text);

    // The icon's clickable state follows the project's JRebel state; updateEditButton applies it
    // after the disabled image is set.
    editButton = new SpacedIcon(parent, RebelImage.EDIT_PENCIL.getImage(), 1, "Edit", this::onEditClicked);
    editButton.setDisabledButtonImage(RebelImage.EDIT_PENCIL_DISABLED.getImage());
    updateEditButton();

    jrebelEnabledCheckbox = new SpacedButton(parent, SWT.CHECK, "Enable or disable JRebel. Generates or removes rebel.xml.");
    jrebelEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        Button button = (Button) event.getSource();
        // Passes the state the user just chose; the job does nothing if the project already has
        // that state.
        enableDisableJRebelInteractive(button.getSelection());
      }
    });

    remoteServerSupportEnabledCheckbox = new SpacedButton(parent, SWT.CHECK,
      "Enable or disable JRebel remote server support. Generates or removes rebel-remote.xml.");
    remoteServerSupportEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        Button button = (Button) event.getSource();
        enableDisableRemoteServerSupportInteractive(button.getSelection());
      }
    });

    // First sync of the checkboxes from the project state; setSelection does not trigger the
    // selection listeners added above.
    updateUi();

    // Configuration changes may arrive on other threads, so the refresh is posted to the UI
    // thread.
    RemoteServerConfigurations.ChangeListener remoteListener = () -> EclipseUtil.runInUiThread(this::updateUi);

    IdeRemoting.getInstance().getConfigurations().addListener(remoteListener);

    // Unregisters from the shared configurations on disposal; without this, the listener would
    // keep this row reachable.
    parent.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        parentGotDisposedEvent = true;
        IdeRemoting.getInstance().getConfigurations().removeListener(remoteListener);
      }
    });
  }

  public String getProjectName() {
    return project.getName();
  }

  /**
   * Reports the widget's state, not the project's, so it must be read on the UI thread; group rows
   * count these values.
   */
  public boolean getJRebelEnabledCheckboxSelection() {
    return jrebelEnabledCheckbox.getSelection();
  }

  public boolean getRemoteServerSupportCheckboxSelection() {
    return remoteServerSupportEnabledCheckbox.getSelection();
  }


  /**
   * interactive true makes this row show its own success message when the job finishes.
   */
  private void enableDisableJRebelInteractive(final boolean state) {
    Job job = new Job("JRebel state change for project: " + project.getName()) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        enableDisableJRebel(state, true, monitor);
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

  private void enableDisableRemoteServerSupportInteractive(final boolean state) {
    Job job = new Job("JRebel remote server support change for project: " + project.getName()) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        enableDisableRemoteServerSupport(state, true, monitor);
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

  /**
   * Public entry point for group rows and for the cross-calls between JRebel and remote support.
   * Nothing happens when the project is already in the requested state, so repeated group toggles
   * skip finished projects. updateUi(false) keeps the message just set and resets the checkbox to
   * the project's real state, which also reverts the click after a failure.
   */
  public void enableDisableJRebel(boolean state, boolean interactive, IProgressMonitor monitor) {
    final boolean isJRebelEnabled = ProjectHelper.isJRebelProject(project);

    if (state != isJRebelEnabled) {
      enableDisableJRebelForState(state, interactive, monitor);
      EclipseUtil.runInUiThread(() -> updateUi(false));
    }
  }

  /**
   * Same guard and resync as enableDisableJRebel, applied to remote server support.
   */
  public void enableDisableRemoteServerSupport(boolean state, boolean interactive, IProgressMonitor monitor) {
    final boolean isRemoteServerEnabled = ProjectHelper.isJRebelRemotingProject(project);

    if (state != isRemoteServerEnabled) {
      enableDisableRemoteServerSupportForState(state, interactive, monitor);
      EclipseUtil.runInUiThread(() -> updateUi(false));
    }
  }

  public void addSelectionChangedListener(SelectionChangeListener listener) {
    selectionChangeListeners.add(listener);
  }

  public void removeSelectionChangedListener(SelectionChangeListener listener) {
    selectionChangeListeners.remove(listener);
  }

  /**
   * Clears the old message first. On failure the listeners are not notified here, but the
   * following updateUi still repaints the checkbox.
   */
  private void enableDisableJRebelForState(final boolean enabled, boolean interactive, IProgressMonitor monitor) {
    setSuccessMessage("");

    // Remote requires JRebel, so disable remote first if JRebel is being disabled
    if (!enabled && ProjectHelper.isJRebelRemotingProject(project)) {
      // Goes through the public method with interactive false; the nested call has enabled false,
      // so it never calls back into JRebel enablement and the recursion stops there.
      enableDisableRemoteServerSupport(enabled, false, monitor);
    }

    try {
      JRebelProject.updateJRebelEnablement(project, enabled, monitor);
      updateEditButton();
      if (interactive) {
        if (enabled) {
          setSuccessMessage("Redeploy project to apply configuration.");
          consoleLog.info("JRebel enabled for project {}. Redeploy project to apply configuration.", project.getName());
        } else {
          setSuccessMessage("JRebel disabled");
        }
      }
      notifySelectionChangeListeners();
    } catch (Exception ex) {
      // Any exception is logged and shown as an error on the row, so the job still returns OK.
      log.warn("Failed to enable/disable JRebel for project: {}", project, ex);
      setErrorMessage(enabled ? "Failed to enable JRebel" : "Failed to disable JRebel");
    }
  }

  private void enableDisableRemoteServerSupportForState(final boolean enabled, boolean interactive, IProgressMonitor monitor) {
    setSuccessMessage("");

    // Remote requires JRebel, so enable JRebel first if remote is being enabled
    if (enabled && !ProjectHelper.isJRebelProject(project)) {
      // Enabling JRebel here cannot loop back, because the JRebel path touches remote support only
      // when disabling.
      enableDisableJRebel(enabled, false, monitor);
    }

    try {
      new RebelRemotingProvider().updateRemotingEnablement(project, enabled, monitor);
      updateEditButton();
      if (interactive) {
        if (enabled) {
          setSuccessMessage("Redeploy project to apply configuration.");
          consoleLog.info("Remote enabled for project {}. Redeploy project to apply configuration.", project.getName());
        } else {
          setSuccessMessage("Remote server support disabled");
        }
      }

      // Shows a configuration warning right after enabling; does nothing when disabling.
      validateServers(enabled);

      notifySelectionChangeListeners();
    } catch (Exception ex) {
      log.error("Failed to enable/disable remote server support for project: {}", project, ex);
      setErrorMessage(enabled ? "Failed to enable remote server support" : "Failed to disable remote server support");
    }
  }


  /**
   * If a remote-enabled project has no module servers, a prompt opens. RESULT_CONFIGURE_PROJECT
   * opens the project's remote page with an explicit server preselected, OK opens the workspace
   * remote servers page, and any other result does nothing. With module servers present, the
   * project's remote page opens plainly, and non-remote projects get the JRebel properties page.
   * Every path ends with updateUi, so changes made in the dialog appear.
   */
  private void onEditClicked() {
    if (ProjectHelper.isJRebelRemotingProject(project)) {
      EclipseIdeProject ideModule = new EclipseIdeProject(project);
      if (IdeRemoting.getInstance().getConfigurations().getRemoteServersForModule(ideModule).isEmpty()) {
        boolean actuallyHasWorkspaceServers = !IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty();
        log.debug("Have workspace servers: {}", actuallyHasWorkspaceServers);
        int dialogResult = new ConfigureRemoteServerPrompt(parent, actuallyHasWorkspaceServers).open();

        if (dialogResult == ConfigureRemoteServerPrompt.RESULT_CONFIGURE_PROJECT) {
          openProjectRemoteServerSettings(true);
          updateUi();
        } else if (dialogResult == Dialog.OK) {
          // Passed as true only when no instance servers exist yet.
          boolean openDialogAutomatically = IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty();
          JRebelConfigCenterProxy.openConfigCenterRemoteServersPage(openDialogAutomatically);
          updateUi();
        }
      } else {
        openProjectRemoteServerSettings(false);
        updateUi();
      }
    } else {
      PreferencesUtil.createPropertyDialogOn(parent.getShell(), project, "org.zeroturnaround.eclipse.properties.jrebelPropertiesPage", null, null).open();
      updateUi();
    }
  }

  private void updateUi() {
    updateUi(true);
  }

  /**
   * With clear false the current message is kept, as used after a change the job just reported.
   * For example, if JRebel was enabled elsewhere while the checkbox was unchecked, the box becomes
   * checked and the listeners are notified; if both boxes already match, no notification is sent.
   */
  private void updateUi(boolean clear) {
    if (parentGotDisposedEvent) {
      log.trace("skipping updateUI - already disposed");
      return;
    }

    if (clear) {
      setSuccessMessage("");
    }
    boolean selectionChanged = false;
    boolean isJRebelProject = ProjectHelper.isJRebelProject(project);
    if (isJRebelProject != jrebelEnabledCheckbox.getSelection()) {
      // if state changes, then notify listeners
      selectionChanged = true;
    }
    jrebelEnabledCheckbox.setSelection(isJRebelProject);

    boolean isRemoteEnabled = ProjectHelper.isJRebelRemotingProject(project);
    if (isRemoteEnabled != remoteServerSupportEnabledCheckbox.getSelection()) {
      // if state changes, then notify listeners
      selectionChanged = true;
    }

    remoteServerSupportEnabledCheckbox.setSelection(isRemoteEnabled);

    // Runs after the checkboxes are updated, and any error message it sets replaces the success
    // message.
    validateServers(isRemoteEnabled);

    if (selectionChanged) {
      notifySelectionChangeListeners();
    }
  }

  /**
   * Each listener is posted to the UI thread separately; an exception coming out of that call is
   * logged and the loop moves on to the next listener.
   */
  private void notifySelectionChangeListeners() {
    for (SelectionChangeListener listener : selectionChangeListeners) {
      try {
        EclipseUtil.runInUiThread(listener::onSelectionChanged);
      } catch (Exception e) {
        log.error("Listener throws '{}'", listener, e);
      }
    }
  }

  /**
   * If there are no module servers and no instance servers, the row shows "Remote server not
   * configured"; otherwise the module servers' URLs are checked. An empty module list with
   * instance servers present gives no error, and the instance servers' URLs are not examined.
   */
  private void validateServers(boolean remoteEnabled) {
    if (!remoteEnabled) {
      return;
    }

    List<RemoteServerConfiguration> servers = IdeRemoting.getInstance().getConfigurations().getRemoteServersForModule(new EclipseIdeProject(project));
    if (servers.isEmpty() && IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty()) {
      setErrorMessage("Remote server not configured");
    } else if (hasAnyMissingUrls(servers)) {
      setErrorMessage("Deployment url missing");
    }
  }

  /**
   * Only JRebel projects get a clickable edit icon; the update runs on the UI thread because it is
   * called from jobs.
   */
  private void updateEditButton() {
    EclipseUtil.runInUiThread(() -> {
      editButton.setAsClickableButton(ProjectHelper.isJRebelProject(project));
    });
  }

  /**
   * Returns true at the first configuration with a null URL; an empty list gives false.
   */
  private boolean hasAnyMissingUrls(List<RemoteServerConfiguration> configurations) {
    for (RemoteServerConfiguration config : configurations) {
      if (config.getUrl() == null) {
        return true;
      }
    }
    return false;
  }


  private void setSuccessMessage(String successMessage) {
    EclipseUtil.runInUiThread(() -> {
      textCell.setSuccessMessage(successMessage);
    });
  }

  private void setErrorMessage(String errorMessage) {
    EclipseUtil.runInUiThread(() -> {
      textCell.setErrorMessage(errorMessage);
    });
  }

  /**
   * When setModuleSpecificServer is true, "SelectExplicitServer" is passed as the dialog's data
   * argument; otherwise no data is passed.
   */
  private void openProjectRemoteServerSettings(boolean setModuleSpecificServer) {
    PreferencesUtil.createPropertyDialogOn(
      parent.getShell(),
      project,
      "org.zeroturnaround.eclipse.properties.jrebelRemoteServerPropertiesPage",
      null,
      setModuleSpecificServer ? "SelectExplicitServer" : null
    ).open();
  }

  @Override
  public void setHidden(boolean hidden) {
    // Same visibility and GridData exclude handling as the group row; a project row has no
    // children to cascade to.
    for (Control control : new Control[] {textCell, editButton, jrebelEnabledCheckbox, remoteServerSupportEnabledCheckbox}) {
      control.setVisible(!hidden);
      GridData layoutData = (GridData)control.getLayoutData();
      layoutData.exclude = hidden;
    }
  }
}
