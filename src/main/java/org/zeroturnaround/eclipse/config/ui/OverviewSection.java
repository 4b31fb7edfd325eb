/*
 * Builds an SWT form panel where the user picks either the bundled agent or an external agent jar,
 * can switch to a nightly build or open an upgrade to a stable build, and can see and open the
 * configuration directory. The constructor creates the widgets in a fixed order in a two-column
 * grid, copies the preference values into them through updateForm, and then starts a background
 * job that decides whether the upgrade button is shown. The radio buttons and the file selector
 * are bound to preference options through one BindingContext, which dispose() releases. Nightly
 * state comes from the NightlyDownloadManager singleton; its callbacks and the download job run
 * off the UI thread and send widget changes back through EclipseUtil.runInUiThread or
 * Display.asyncExec. A static activeInstance lets a download that finishes late reach a newer live
 * panel when the panel that started it has been disposed.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.awt.Desktop;
import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.eclipse.jrebel.config.IValueChangedListener;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.common.options.BindingContext;
import org.zeroturnaround.eclipse.common.options.FilePref;
import org.zeroturnaround.eclipse.common.options.OptionBinding;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.eclipse.config.ui.dialog.ConfirmSwitchToNightlyDialog;
import org.zeroturnaround.eclipse.jrebel.ExternalJRebel;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager.StableButtonState;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadState;
import org.zeroturnaround.jrebel.client.nightly.NightlyDto;
import org.zeroturnaround.jrebel.client.nightly.NightlyLookupListener;
import org.zeroturnaround.jrebel.client.nightly.NightlySetupListener;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Overview section of the JRebel configuration view: agent selection,
 * switching to the nightly build and the location of the configuration directory.
 * 
 */
public final class OverviewSection extends Composite {

  static final Log log = Log.getInstance(OverviewSection.class);

  /**
   * Display.getCurrent() returns null off the UI thread, so instances must be constructed on the
   * UI thread; the dispose listener added in the constructor releases this toolkit.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  private final Composite mainComposite;

  private Button btnUseEmbeddedJrebelGriffin;
  
  private Button btnUseExternalJrebel;
  private Button btnSwitchToNightly;
  private Button btnUpgradeToRelease;
  private Composite wrapperSwitchToNightly;
  private Label labelErrorMessage;

  /**
   * Collects every binding and listener this panel registers, so dispose() can remove them all
   * with one unbindAll call.
   */
  private BindingContext context = new BindingContext();

  /** Selector for the external jrebel.jar. */
  private FileSelectionComponent fileJRebelJar;

  /**
   * Supplies the preference configuration (useGriffin, jrebelJar) and the shared configuration
   * object used throughout this panel.
   */
  IRebelConfigView configView;


  /**
   * Most recently created instance; cleared in {@link #dispose()}.
   * 
   * Used to find a live instance when the nightly download finishes after this one was disposed.
   */
  private static volatile OverviewSection activeInstance;

  public OverviewSection(Composite parent, int style, IRebelConfigView configView) {
    super(parent, style);
    // A newer panel overwrites this reference; dispose() clears it only while it still points at
    // the panel being disposed.
    activeInstance = this;

    this.addDisposeListener(e -> toolkit.dispose());

    toolkit.adapt(this);
    toolkit.paintBordersFor(this);

    setLayout(new FillLayout());

    mainComposite = toolkit.createComposite(this);
    mainComposite.setLayout(new GridLayout(2, false));

    this.configView = configView;

    // The grid places children in creation order, so this sequence fixes the row order; the radios
    // must exist before the nightly section, because that section builds its button text from the
    // radio selection.
    createJRebelSelectionComponents();
    createErrorMessageField();
    createNightlySwitchSection();
    createOverviewItem();
    // Overwrites the radio states that the bindings set with the current preference values, and
    // validates the external jar when that option is selected.
    updateForm();

    // Scheduled last, so the job's UI callback finds btnUpgradeToRelease and labelErrorMessage
    // already created.
    scheduleAvailableVersionUpdatesCheck();
  }

  private void createNightlySwitchSection() {
    Composite wrapper = new Composite(mainComposite, SWT.NONE);
    wrapper.setLayout(new GridLayout(2, false));
    wrapper.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    // Read once at creation; a snapshot version makes the upgrade button open a fixed web page,
    // and any other version opens the Eclipse update window.
    boolean isCurrentlyNightly = JRebel.getGriffinAgent().getVersion().isSnapshot();
    this.btnUpgradeToRelease = new Button(wrapper, SWT.NONE);
    btnUpgradeToRelease.setText("Upgrade to latest stable build");
    btnUpgradeToRelease.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        if (isCurrentlyNightly) {
          BrowserUtil.silentOpenLink("https://update.talnolio.com/update-site/");
        } else {
          EclipseUtil.openUpdateWindow();
        }
      }

    });
    // Starts hidden, excluded from the layout so it takes no space, and disabled;
    // scheduleAvailableVersionUpdatesCheck later sets all three from the computed
    // StableButtonState.
    btnUpgradeToRelease.setVisible(false);
    GridData btnUpgradeToReleaseGridData = new GridData();
    btnUpgradeToReleaseGridData.exclude = true;
    btnUpgradeToRelease.setLayoutData(btnUpgradeToReleaseGridData);
    btnUpgradeToRelease.setEnabled(false);


    // setEnableSwitchToNightlyButton gives this wrapper the same tooltip as the button, so the
    // tooltip also shows over the area around the button.
    wrapperSwitchToNightly = new Composite(wrapper, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    wrapperSwitchToNightly.setLayout(layout);
    wrapperSwitchToNightly.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

    btnSwitchToNightly = new Button(wrapperSwitchToNightly,  SWT.NONE);
    btnSwitchToNightly.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A null last response means no build information has been received, so the button is
        // forced into the cannot-get-build-info state instead of opening the dialog.
        NightlyDto dto = NightlyDownloadManager.getInstance().getLastResponse();
        if (dto == null) {
          log.error("Nightly download button was enabled when it shouldn't have been - disabling");
          setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_CANNOT_GET_BUILD_INFO);
        } else {
          ConfirmSwitchToNightlyDialog dialog = new ConfirmSwitchToNightlyDialog(OverviewSection.this.getShell(), dto);
          boolean ok = dialog.getResult();
          // The download starts only when the confirmation dialog's result is true; any other
          // result leaves everything unchanged.
          if(ok) {
            downloadNightly();
          }
           
        }
      }
    });
    // Sets an initial state from whatever the manager already knows, before the refresh below
    // returns.
    updateSwitchToNightlyButton();

    // Both a response and an error recompute the button; the callback may arrive after this panel
    // is disposed, which is why updateButton checks isDisposed first.
    NightlyDownloadManager.getInstance().refresh(new NightlyLookupListener() {
      @Override
      public void gotResponse(NightlyDto dto) {
        updateButton();
      }

      @Override
      public void gotError() {
        updateButton();
      }

      private void updateButton() {
        if (! OverviewSection.this.isDisposed()) {
          updateSwitchToNightlyButton();
        }
      }
    });
  }

  /**
   * Returns NOT_VISIBLE whenever the bundled agent is chosen; otherwise the manager compares the
   * external jar with the embedded jar to decide visibility and enablement.
   */
  private StableButtonState getStableUpdateButtonState() {
    PreferenceConfiguration prefs = configView.getPrefsConfig();
    
    if(prefs.useGriffin.getValue()) {
      return StableButtonState.NOT_VISIBLE;
    }
    else {
      File externalJRebelJar = getExternalAgent().getValue();
      File embeddedGriffinJar = JRebel.getGriffinAgent().getJarFile();
      return NightlyDownloadManager.getInstance().getStableUpdateButtonState(externalJRebelJar, embeddedGriffinJar);
    }
  }
  
  final void updateSwitchToNightlyButton() {
    File externalAgent = getExternalAgent().getValue();
    // The manager returns a Pair whose left value is the enabled flag and whose right value is the
    // tooltip, both based on the currently configured external agent file.
    setEnableSwitchToNightlyButton(NightlyDownloadManager.getInstance().canStartDownloadOrGetDisabledTooltip(externalAgent));
  }

  final void setEnableSwitchToNightlyButton(final Pair<Boolean,String> enabledAndTooltipPair) {
    // Callers include the download job and the lookup listener on background threads, so widget
    // access goes through the UI thread, and the disposed check covers a runnable that runs after
    // the panel is gone.
    EclipseUtil.runInUiThread(new Runnable() {
      @Override
      public void run() {
        if (btnSwitchToNightly.isDisposed()) return;

        btnSwitchToNightly.setEnabled(enabledAndTooltipPair.getLeft());
        btnSwitchToNightly.setToolTipText(enabledAndTooltipPair.getRight());
        wrapperSwitchToNightly.setToolTipText(enabledAndTooltipPair.getRight());
        // The text is recomputed on every update because it depends on which agent radio is
        // currently selected.
        btnSwitchToNightly.setText(getNightlyButtonText());
      }
    });
  }

  private String getNightlyButtonText() {
    return NightlyDownloadManager.getInstance().getNightlyButtonText(getAgentSelection());
  }

  /**
   * Only the bundled radio is checked, so any other state, including neither radio selected,
   * counts as EXTERNAL.
   */
  private JRebelClientSettings.AgentSelection getAgentSelection() {
    if (btnUseEmbeddedJrebelGriffin.getSelection()) {
      return JRebelClientSettings.AgentSelection.GRIFFIN;
    } else {
      return JRebelClientSettings.AgentSelection.EXTERNAL;
    }
  }

  /**
   * Displays the location of the JRebel configuration directory.
   */
  private void createOverviewItem() {
    final File folder = JRebelConfiguration.getUserHomeDir().getAbsoluteFile();
    // Normalizing the absolute path removes . and .. segments, so the link shows a canonical
    // directory path.
    final String rebelBase = FilenameUtils.normalize(folder.getAbsolutePath());
    final FormText formText = toolkit.createFormText(mainComposite, false);

    formText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
    Composite ztLabelWrapper = new Composite(mainComposite,SWT.NONE);
    ztLabelWrapper.setLayout(new GridLayout(1, false));
    ztLabelWrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    
    new ZtLabel(ztLabelWrapper)
        .text("JRebel configuration is stored in:")
        .image(RebelImage.EXPLORE_FOLDER.getImage())
        .link(rebelBase,new Listener() {
          @Override
          public void handleEvent(Event event) {
            // Where the desktop API is unsupported, clicking the link does nothing; a failure to
            // open the folder is logged and not rethrown.
            if (Desktop.isDesktopSupported()) {
              try {
                Desktop.getDesktop().open(folder);
              } catch (Exception ex) {
                log.error("Can't open file folder for browsing [" + folder + ']', ex);
              }
            }
          }
        });
    
    
  }

  /**
   * Creates the selection panel.
   */
  private void createJRebelSelectionComponents() {
    Composite composite = new Composite(mainComposite, SWT.NONE);
    // Three columns: the bundled radio spans all three and gets its own row, while the external
    // radio (one column) shares the next row with the file selector (two columns).
    GridLayout layout = new GridLayout(3, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

    // Only the bundled radio is bound to useGriffin; the external radio gets no option and is kept
    // in sync by the listener below and by updateForm.
    btnUseEmbeddedJrebelGriffin = createAgentSelectionButton("JRebel Agent", 3, null, configView.getPrefsConfig().useGriffin, composite);

    
    btnUseExternalJrebel = createAgentSelectionButton("Other jrebel.jar", 1, "Use a different jrebel.jar version or the nightly build.", null, composite);
    // When useGriffin becomes true from any source, the external radio is cleared and the file
    // selector disabled; a change to false is not handled here.
    OptionBinding.bindListener(context, configView.getPrefsConfig().useGriffin, new IValueChangedListener<Boolean>() {
      @Override
      public void valueChanged(IOption<Boolean> option) {
        if (option.getValue()) {
          btnUseExternalJrebel.setSelection(false);
          fileJRebelJar.setEnabled(false);
        }
      }
    });

    
    
    fileJRebelJar = new FileSelectionComponent(composite, SWT.NONE);
    fileJRebelJar.setFilterNames(new String[] { "JRebel Agent (jrebel.jar, *.jar)" });
    fileJRebelJar.setFilterExtensions(new String[] { "*.jar" });
    fileJRebelJar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    toolkit.adapt(fileJRebelJar);
    toolkit.paintBordersFor(fileJRebelJar);

    // data binding
    OptionBinding.bind(context, fileJRebelJar, getExternalAgent());
    // Each change of the jrebelJar preference, including one made through the bound file selector,
    // triggers validation of the stored path.
    OptionBinding.bindListener(context, getExternalAgent(), (option) -> {
    	validateExternalJRebel();});
  }

  /**
   * Gets JRebel external agent.
   */
  final FilePref getExternalAgent() {
    return configView.getPrefsConfig().jrebelJar;
  }

  /**
   * Creates error message field.
   */
  private void createErrorMessageField() {
    labelErrorMessage = new Label(mainComposite, SWT.WRAP);
    // The label is only hidden, not excluded, so its row keeps its space.
    labelErrorMessage.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, false, false, 2, 1));
    // This label shows both the restart notice and the nightly-build notice; it starts hidden.
    labelErrorMessage.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
    labelErrorMessage.setVisible(false);
  }

  /**
   * Creates agent selection button.
   * 
   * @param buttonLabel button label
   * @param columns number of grid columns the button spans
   * @param toolTip tool tip text
   * @param option binding option
   * @param parent parent composite
   */
  private Button createAgentSelectionButton(String buttonLabel, int columns, String toolTip, IOption<Boolean> option, Composite parent) {
    // SWT radio buttons in one parent exclude each other, and deselecting one also fires a
    // selection event, which is why the listener acts only when getSelection() is true.
    final Button result = new Button(parent, SWT.RADIO);
    result.setText(buttonLabel);
    result.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, columns, 1));
    result.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (result.getSelection()) {
          // The file selector is enabled only when the external radio is the selected one, so
          // choosing the bundled radio disables it.
          fileJRebelJar.setEnabled(btnUseExternalJrebel.getSelection());
          agentSelectionChanged();
        }
      }
    });
    result.setToolTipText(toolTip);
    // Adapts the button to the form toolkit with focus and keyboard tracking switched on.
    toolkit.adapt(result, true, true);
    if (option != null) {
      OptionBinding.bind(context, result, option);
    }
    return result;
  }

  /**
   * Refreshes the form from the current preferences.
   */
  public void updateForm() {
    final boolean useEmbeddedGriffin = configView.getPrefsConfig().useGriffin.getValue();
    // The bundled radio's label becomes the embedded agent's version info followed by "(Bundled)",
    // replacing the label given at creation.
    btnUseEmbeddedJrebelGriffin.setText(String.format("%s %s", JRebel.getGriffinAgent().getJRebelJar().getHumanReadableVersionInfo(), "(Bundled)"));
    btnUseEmbeddedJrebelGriffin.setSelection(useEmbeddedGriffin);
    final boolean useExternal = !useEmbeddedGriffin;
    btnUseExternalJrebel.setSelection(useExternal);
    fileJRebelJar.setEnabled(useExternal);
    // Validation runs only for the external choice; with the bundled agent selected, the jar path
    // is not checked.
    if (useExternal) {
      validateExternalJRebel();
    }
  }

  @Override
  public void dispose() {
    // Bindings are removed before the widgets are disposed, so preference changes no longer reach
    // disposed controls.
    context.unbindAll();
    // Clears the static reference only if it is still this panel, so a newer live panel stays
    // reachable.
    if (activeInstance == this) activeInstance = null;
    super.dispose();
  }

  /**
   * Validates the entered jrebel location.
   */
  private void validateExternalJRebel() {
    // Validates the path stored in the preferences, not the text currently shown in the file
    // selector.
    File jar = new File(ExternalJRebel.getPathFromPrefs());
    AgentValidationUtil.validateJRebelPath(jar);
  }

  /**
   * Shows the restart notice and reports the changed agent selection.
   */
  final void agentSelectionChanged() {
    // Shows the restart notice and then notifies the plugin service that the startup configuration
    // changed.
    labelErrorMessage.setText("You've changed JRebel agent. Please restart the Java VM for the changes to take effect.");
    labelErrorMessage.setVisible(true);
    RebelPlugin.getJRebelService().fireStartupConfigurationChangedEvent();
  }

  /**
   * Gets JRebel common configuration.
   */
  public JRebelConfiguration getConfiguration() {
    return configView.getConfiguration();
  }
  
  private void downloadNightly() {
    // Sets the in-progress button state on the UI thread before the job is scheduled, so the
    // button reflects the download at once.
    setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_DOWNLOAD_IN_PROGRESS);
    // Read in the UI thread, the job runs in the background
    final JRebelClientSettings.AgentSelection agentSelection = getAgentSelection();
    Job job = new Job("Downloading nightly version of JRebel agent") {
      // Stays true until finishJob runs; if the lookup returns without reaching a terminal state,
      // run() uses this to log a warning and cancel.
      private volatile boolean stateActive = true;
      // Status passed to finishJob(), returned by run().
      private volatile IStatus finalStatus = Status.OK_STATUS;
      
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        NightlySetupListener listener = new NightlySetupListener() {

          @Override public void onStateChange(NightlyDownloadState state) {
            switch(state) {
            case NEW:
              // Only three states call worked(1), so the monitor.done() after the lookup accounts
              // for the last of the four units.
              monitor.beginTask(state.getDescription(), 4); //Total count - lookup server, download, extract, complete
              break;
              
            case CHECKING_LATEST_VERSION:
              monitor.setTaskName(state.getDescription());
              monitor.worked(1);
              break;
            case DOWNLOADING:
              monitor.setTaskName(state.getDescription());
              monitor.worked(1);
              break;
            case EXTRACTING:
              monitor.setTaskName(state.getDescription());
              monitor.worked(1);
              break;
            // COMPLETE ends the job with OK; CANCELLED and ERROR both end it with CANCEL_STATUS,
            // so an error is not reported as a failed job status.
            case COMPLETE:
              monitor.setTaskName(state.getDescription());
              finishJob(Status.OK_STATUS);
              break;
              
            case CANCELLED:
            case ERROR:
              monitor.setTaskName(state.getDescription());
              finishJob(Status.CANCEL_STATUS);
              break;
              
            // Any other state is treated as terminal and cancels, so the button state is still
            // restored.
            default:
              log.warn("Unexpected state " + state + ", finishing progressmonitor", new Throwable());
              finishJob(Status.CANCEL_STATUS);
              break;
            }
          }
          
          // Runs on the UI thread: switches the preferences to the external agent and points
          // jrebelJar at the downloaded file even when no panel is alive, and fires the change
          // event directly only when no live panel can do it through agentSelectionChanged.
          @Override public void onAgentReady(final File agent) {
            EclipseUtil.runInUiThread(new Runnable() {

              @Override
              public void run() {
                configView.getPrefsConfig().useGriffin.setValue(false);
                getExternalAgent().setValue(agent);
                OverviewSection instance = getNonDisposedInstance();
                if (instance == null) {
                  RebelPlugin.getJRebelService().fireStartupConfigurationChangedEvent();
                } else {
                  instance.updateForm();
                  instance.agentSelectionChanged();
                }
              }
            });
          }

          // Cancelling the job's progress monitor is passed on to the download manager through
          // this flag.
          @Override public boolean isCancelled() {
            return monitor.isCanceled();
          }
        };
        // Blocks the job thread until the lookup and any download end, then returns the last state
        // reached.
        NightlyDownloadState result = NightlyDownloadManager.getInstance().doServerLookupWithUiListener(listener, agentSelection);
        monitor.done();
        
        // For example, if the lookup returns DOWNLOADING without a later COMPLETE, CANCELLED or
        // ERROR, stateActive is still true, so the job finishes as cancelled.
        if (stateActive) {
          log.warn("Download progress monitor is still active, last state received was " + result);
          finishJob(Status.CANCEL_STATUS);
          return Status.CANCEL_STATUS;
        }
        
        return finalStatus;
      }
      
      // Called by the listener once the download has ended
      private void finishJob(IStatus status) {
        // finalStatus is written before stateActive is cleared; both are volatile because they are
        // set from listener callbacks and read in run().
        finalStatus = status;
        stateActive = false;
        // Revert the state of the button
        updateSwitchToNightlyButton();
      }
    };
    job.schedule();
  }
  
  /** Check whether instance is active or not. */
  final OverviewSection getNonDisposedInstance() {
    if (isDisposed()) {
      if (activeInstance != null) {
        if (! activeInstance.isDisposed()) return activeInstance;
        else activeInstance = null;
      }
      return null;
    } else {
      return this;
    }
  }
  
  private void scheduleAvailableVersionUpdatesCheck() {
    // Do version check in the background
    final Display display = getDisplay();
    Job job = new Job("Checking latest JRebel version") {
      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        // Computed on the job thread; the result is captured and applied to the widgets only
        // inside the asyncExec callback.
        final StableButtonState stableUpdateButtonState = getStableUpdateButtonState();
        log.trace("Obtained update button state to set: {}", stableUpdateButtonState);
        display.asyncExec(() -> {
          if (!isDisposed()) {
            log.trace("Updating UI with update button state {}", stableUpdateButtonState);
            // Visible and enabled shows the nightly notice and an active upgrade button; visible
            // but not enabled shows a disabled button; not visible hides it and excludes it from
            // the layout.
            boolean releaseUpdateButtonVisible = stableUpdateButtonState.isVisible();
            boolean newStableVersionAvailable = stableUpdateButtonState.isEnabled();
            if (releaseUpdateButtonVisible) {
              if (newStableVersionAvailable) {
                labelErrorMessage.setText("You are running the JRebel Agent nightly build! Consider switching to latest stable version.");
                labelErrorMessage.setVisible(true);
              }
            }
            ((GridData) btnUpgradeToRelease.getLayoutData()).exclude = !releaseUpdateButtonVisible;
            btnUpgradeToRelease.setVisible(releaseUpdateButtonVisible);
            btnUpgradeToRelease.setEnabled(newStableVersionAvailable);
            layout(true, true);
          }
        });
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

  /**
   * Same text as the label the bundled radio gets when it is created.
   */
  private static final String AGENT_LABEL_PREFIX_GRIFFIN = "JRebel Agent";

}
