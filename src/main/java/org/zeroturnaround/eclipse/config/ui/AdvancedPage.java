/*
 * Builds the "Advanced" settings page as two SWT form columns. The left column holds logging,
 * optional project auto-enable, usage-data consent and miscellaneous sections, and the right
 * column holds the agent overview and rebel.xml generation. Most checkboxes and the log file field
 * are tied to configuration options through one shared BindingContext, which dispose later clears
 * with unbindAll. The consent radio buttons live in a static state-to-button map that
 * ConsentButtonsStateUpdater also reaches, and dispose nulls it so late callbacks skip the update.
 * Bulk rebel.xml generation switches run as background Jobs serialized by one scheduling rule,
 * then rebuild their section on the UI thread.
 */
package org.zeroturnaround.eclipse.config.ui;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.eclipse.jrebel.config.IValueChangedListener;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.common.options.BindingContext;
import org.zeroturnaround.eclipse.common.options.OptionBinding;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.eclipse.config.ui.dialog.ConfirmSwitchToExternalGenerationDialog;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;
import org.zeroturnaround.eclipse.debug.DebuggerIntegration;
import org.zeroturnaround.eclipse.debug.dialog.RestartDialog;
import org.zeroturnaround.eclipse.nature.enable.AutoEnableNaturePilot;
import org.zeroturnaround.eclipse.nature.enable.AutoEnableState;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlGenerationSource;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.eclipse.jrebel.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent.DialogResultCallback;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent.State;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;

/**
 * Relies on the inherited toolkit, configView and disposables; every section is built eagerly in
 * the constructor.
 */
public final class AdvancedPage extends AbstractPage {

  private static final Log log = Log.getInstance(AdvancedPage.class);

  private static final String URL_SENDING_LOG = "https://manuals.jrebel.com/jrebel/misc/sendinglogs.html?source=eclipse-config";

  /**
   * Static so the static ConsentButtonsStateUpdater can reach the buttons; setupListener replaces
   * it, so the last page built owns it, and dispose resets it to null.
   */
  static Map<State, Button> stateToButtonMap;

  /**
   * Assigned in createLoggingSection and read later by the "Set to Default" hyperlink.
   */
  private FileSelectionComponent fileLogLocation;
  /**
   * Collects every option binding and listener made on this page so dispose can drop them all with
   * one unbindAll call.
   */
  private final BindingContext context;

  private final PreferenceConfiguration prefsConfig;

  private final Composite mainComposite;

  // Keeps bulk rebel.xml generation switches from running concurrently
  private static final ISchedulingRule bulkChangeRule = new ISchedulingRule() {
    // Conflicts only with itself, so jobs holding this rule run one after another but never block
    // jobs scheduled under other rules.
    @Override
    public boolean isConflicting(ISchedulingRule rule) {
      if (this == rule) return true;
      return false;
    }
    // Contains only itself, which lets a job already holding this rule acquire it again.
    @Override
    public boolean contains(ISchedulingRule rule) {
      if (this == rule) return true;
      return false;
    }
  };

  /**
   * The order of the create calls below fixes the top-to-bottom order of sections in each column.
   */
  public AdvancedPage(Composite parent, IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Advanced");

    prefsConfig = configView.getPrefsConfig();

    context = new BindingContext();
    // The toolkit is disposed together with the page widget.
    addDisposeListener( (e) -> {
      toolkit.dispose();
    });

    toolkit.adapt(this);
    toolkit.paintBordersFor(this);

    setLayout(new FillLayout());

    mainComposite = toolkit.createComposite(this);
    // Two equal-width columns with a 10 pixel gap between them.
    GridLayout gridLayout = new GridLayout(2, true);
    gridLayout.horizontalSpacing = 10;
    mainComposite.setLayout(gridLayout);

    Composite leftColumn = toolkit.createComposite(mainComposite, SWT.NONE);
    // The left column does not grab spare horizontal space, while the right column below does.
    leftColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.paintBordersFor(leftColumn);
    leftColumn.setLayout(new GridLayout(1, false));

    Composite rightColumn = toolkit.createComposite(mainComposite, SWT.NONE);
    rightColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(rightColumn);
    rightColumn.setLayout(new GridLayout(1, false));

    createLoggingSection(leftColumn);

    // Adds nothing when the auto-enable pilot is off, so the next section moves up.
    createAutoenableSection(leftColumn);

    createUsageSection(leftColumn);

    createMiscellaneousSection(leftColumn);

    createAgentSection(rightColumn);

    createRebelXmlGenerationSection(rightColumn);
  }

  private void createLoggingSection(Composite column) {
    Section sctnLogging = toolkit.createSection(column, Section.TITLE_BAR | Section.TWISTIE);
    sctnLogging.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.paintBordersFor(sctnLogging);
    sctnLogging.setText("Logging");
    sctnLogging.setExpanded(true);

    Composite loggingComp = toolkit.createComposite(sctnLogging, SWT.NONE);
    toolkit.paintBordersFor(loggingComp);
    sctnLogging.setClient(loggingComp);

    GridLayout loggingCompGridData = new GridLayout(1, false);
    loggingCompGridData.marginWidth = 0;
    loggingCompGridData.marginHeight = 0;
    loggingCompGridData.horizontalSpacing = 0;
    loggingComp.setLayout(loggingCompGridData);

    Composite logDetailsComp = toolkit.createComposite(loggingComp, SWT.NONE);
    logDetailsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(logDetailsComp);
    // Five-column grid; the filler labels below take a cell ahead of each checkbox so the
    // checkboxes span the remaining four columns.
    logDetailsComp.setLayout(new GridLayout(5, false));

    Label lblJrebelAgentLog = toolkit.createLabel(logDetailsComp, "JRebel agent log level:", SWT.NONE);

    createLogLevelCombobox(logDetailsComp);

    Label placeholder = new Label(logDetailsComp, SWT.NONE);
    Button btn = new Button(logDetailsComp, SWT.CHECK);
    toolkit.adapt(btn, true, true);
    btn.setText("Enable performance log (slow)");
    btn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
    // This checkbox is not bound through the context; its state is read once here and written only
    // by the listener below.
    btn.setSelection(getConfiguration().performanceLogging().getValue());
    btn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean selection = btn.getSelection();
        getConfiguration().performanceLogging().setValue(selection);
        // The two options always change together: checking writes 5 to the thread-dump interval,
        // unchecking writes 0.
        getConfiguration().logThreadDumpingInterval().setValue(selection ? 5 : 0);
      }
    });

    placeholder = new Label(logDetailsComp, SWT.NONE);
    Button btnEnableDebugLogging = createBindedCheckbox(
            logDetailsComp,
            prefsConfig.remotingDebugLog,
            "Enable debug logging for remote server communication");

    btnEnableDebugLogging.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));

    Composite logLocationComp = toolkit.createComposite(loggingComp, SWT.NONE);
    logLocationComp.setLayout(new GridLayout(3, false));
    logLocationComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(logLocationComp);

    Label lblLogfileLocation = toolkit.createLabel(logLocationComp, "Log File");

    fileLogLocation = new FileSelectionComponent(logLocationComp, SWT.NONE);

    GridData locationTextGridData = (GridData) fileLogLocation.getLocationText().getLayoutData();
    // -1 is SWT.DEFAULT, so the text field gets no fixed width hint and sizes through the fill and
    // grab settings instead.
    locationTextGridData.widthHint = -1;

    fileLogLocation.setFileNameWhenEmpty("jrebel.log");
    fileLogLocation.setFilterNames(new String[] { "JRebel log file (jrebel.log, *.*)" });
    fileLogLocation.setFilterExtensions(new String[] { "*.*" });
    fileLogLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.adapt(fileLogLocation);
    toolkit.paintBordersFor(fileLogLocation);
    // Binding through the context keeps the field and the logFile option in step and lets dispose
    // remove the link.
    OptionBinding.bind(context, fileLogLocation, getConfiguration().logFile());

    ImageHyperlink mghprlnkSetToDefault = toolkit.createImageHyperlink(logLocationComp, SWT.NONE);
    mghprlnkSetToDefault.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Writes the default's absolute path into the text field, not into the option directly.
        fileLogLocation.setText(getConfiguration().logFile().getDefaultValue().getAbsolutePath());
      }
    });
    toolkit.paintBordersFor(mghprlnkSetToDefault);
    mghprlnkSetToDefault.setText("Set to Default");

    Composite composite = toolkit.createComposite(loggingComp, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    toolkit.paintBordersFor(composite);
    composite.setLayout(new GridLayout(1, false));

    Hyperlink hprlnkHelpWithSending = toolkit.createHyperlink(composite, "Help with sending logs", SWT.NONE);
    hprlnkHelpWithSending.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        BrowserUtil.silentOpenLink(URL_SENDING_LOG);
      }
    });
    toolkit.paintBordersFor(hprlnkHelpWithSending);
  }

  /**
   * Combo index i always stands for displayOrder.get(i), since items are added in that order and
   * both directions use the same list.
   */
  private void createLogLevelCombobox(Composite composite) {
    final Combo comboLogLevel = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);

    final List<LogLevel> displayOrder = LogLevel.getPreferredOrder();

    for (LogLevel level : displayOrder) {
      comboLogLevel.add(level.getNameForUI());
    }

    final IOption<LogLevel> logLevel = getConfiguration().logLevel();

    // Falls back to the default when no value is set; if the level is missing from the list,
    // indexOf gives -1, which Combo.select ignores, leaving nothing selected.
    comboLogLevel.select(displayOrder.indexOf(logLevel.getValueOrDefault()));

    comboLogLevel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        LogLevel level = displayOrder.get(comboLogLevel.getSelectionIndex());
        getConfiguration().logLevel().setValue(level);
      }
    });

    // Reselects the combo when the option changes elsewhere, such as through another view, so the
    // UI follows the stored value.
    OptionBinding.bindListener(context, logLevel, new IValueChangedListener<LogLevel>() {
      @Override
      public void valueChanged(IOption<LogLevel> option) {
        comboLogLevel.select(displayOrder.indexOf(option.getValue()));
      }
    });
  }

  private void createAutoenableSection(Composite column) {
    // Outside the pilot the whole section is skipped and no listener is bound.
    if (!AutoEnableNaturePilot.isInPilot()) return;

    Section sctnAutoenable = toolkit.createSection(column, Section.TWISTIE | Section.TITLE_BAR);
    sctnAutoenable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.paintBordersFor(sctnAutoenable);
    sctnAutoenable.setText("Enable JRebel for projects");
    sctnAutoenable.setExpanded(true);

    Composite autoenableComposite = toolkit.createComposite(sctnAutoenable, SWT.NONE);
    toolkit.paintBordersFor(autoenableComposite);
    sctnAutoenable.setClient(autoenableComposite);
    autoenableComposite.setLayout(new GridLayout(2, false));

    toolkit.createLabel(autoenableComposite, "Enable JRebel for projects created or imported", SWT.NONE);
    Combo combo = new Combo(autoenableComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
    // Items follow the enum declaration order.
    for (AutoEnableState state : AutoEnableState.values()) {
      combo.add(state.uiName);
    }

    final IOption<AutoEnableState> autoenableStateOption = AutoEnableState.configOption(getConfiguration());
    // The combo is positioned through listIndex, and the listener below maps the index back
    // through fromListIndex.
    combo.select(autoenableStateOption.getValue().listIndex());
    combo.addSelectionListener(new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent e) {
        AutoEnableState selectedState = AutoEnableState.fromListIndex(combo.getSelectionIndex());
        // A null mapping leaves the option untouched.
        if (selectedState != null) autoenableStateOption.setValue(selectedState);
      }
    });

    // Keeps the combo in step with later changes to the option.
    OptionBinding.bindListener(context, autoenableStateOption, option -> {
      combo.select(option.getValue().ordinal());
    });
  }

  /**
   * Three radio buttons decide the consent state; the first shares its row with a right-aligned
   * "More info" link, so it spans one column while the others span two.
   */
  private void createUsageSection(Composite column) {
    Section section = toolkit.createSection(column, Section.TWISTIE | Section.TITLE_BAR);
    section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.paintBordersFor(section);
    section.setText("Usage and environment data");
    section.setExpanded(true);

    Composite parent = toolkit.createComposite(section, SWT.NONE);
    toolkit.paintBordersFor(parent);
    section.setClient(parent);
    parent.setLayout(new GridLayout(2, false));

    Label description = new Label(parent, SWT.NONE);
    String text =
        "JRebel collects various usage and environment data for product improvements and support. This \n" +
        "includes, but is not limited to: operating system, IDE type and version, JVM type and version, \n" +
        "application server type and version, JRebel usage data, and JRebel settings.\n" +
        "\n" +
        "Switching to anonymous reporting or disabling reporting will revoke consent for collecting \n" +
        "personally identifiable usage and environment data.";

    description.setText(text);
    description.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    SwtTools.addSpacing(parent, 2);

    Button fullDataButton = createButton(parent, "Report usage data", 1);

    Hyperlink moreInfoLink = toolkit.createHyperlink(parent, "More info", SWT.NONE);
    moreInfoLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    moreInfoLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        BrowserUtil.silentOpenLink("https://jrebel.com/legal/jrebel-data-reporting");
      }
    });
    toolkit.paintBordersFor(moreInfoLink);

    Button anonymousDataButton = createButton(parent, "Report data anonymously", 2);
    Button noDataButton = createButton(parent, "Disable reporting", 2);

    setupListener(fullDataButton, anonymousDataButton, noDataButton);
  }

  /**
   * SWT radio buttons sharing a parent act as one group; columns is the horizontal span in the
   * two-column grid.
   */
  private Button createButton(Composite parent, String label, int columns) {
    Button button = new Button(parent, SWT.RADIO);
    button.setText(label);
    button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, columns, 1));
    toolkit.adapt(button, true, true);
    return button;
  }

  /**
   * Rebuilds the static map for this page's buttons, selects the button for the current consent
   * state, then attaches one listener per button.
   */
  private void setupListener(Button fullDataButton, Button anonymousDataButton, Button noDataButton) {
    stateToButtonMap = new HashMap<>();
    stateToButtonMap.put(State.PERSONAL_METRICS, fullDataButton);
    stateToButtonMap.put(State.ANONYMOUS_METRICS, anonymousDataButton);
    stateToButtonMap.put(State.NO_METRICS, noDataButton);

    selectCorrectState(stateToButtonMap);

    for (Entry<State, Button> entry : stateToButtonMap.entrySet()) {
      final State state = entry.getKey();
      final Button button = entry.getValue();
      button.addSelectionListener(new SelectionAdapter () {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // SWT sends widgetSelected to both the radio being cleared and the one being set, so
          // only the newly selected button acts, and only when its state differs from the current
          // one.
          if (button.getSelection() && MetricsConsent.getState() != state) {
            // Personal reporting needs explicit consent: the dialog callback stores the state on
            // acceptance, and on refusal re-syncs the buttons to whatever state is current.
            if (state == State.PERSONAL_METRICS) {
              MetricsConsent.DialogResultCallback callback = new MetricsConsent.DialogResultCallback() {
                @Override
                public void onResult(boolean result) {
                  if (result) {
                    MetricsConsent.setState(state);
                  } else {
                    // The callback may arrive off the UI thread, and the page may be disposed by
                    // then, hence the UI-thread hop and the null check.
                    EclipseUtil.runInUiThread(() -> {
                      if (stateToButtonMap != null) {
                        selectCorrectState(stateToButtonMap);
                      }
                    });
                  }
                }
              };

              boolean dialogOpened = MetricsConsent.getInstance().showDialogIfPossible(callback);
              if (!dialogOpened) {
                // The consent dialog could not be shown, so fall back to anonymous metrics.
                MetricsConsent.setState(MetricsConsent.State.ANONYMOUS_METRICS);
                // Re-syncs the radios so the anonymous button shows as selected instead of the
                // personal one the user clicked.
                selectCorrectState(stateToButtonMap);
              }
            } else {
              // Anonymous and disabled reporting take effect at once, without a dialog.
              MetricsConsent.setState(state);
            }
          }
        }
      });
    }
  }

  /**
   * Reads the live consent state and delegates to the static overload.
   */
  private void selectCorrectState(Map<State, Button> stateToButtonMap) {
    State currentState = MetricsConsent.getState();
    selectCorrectState(stateToButtonMap, currentState);
  }

  /**
   * @param stateToButtonMap all buttons belonging to various states
   * @param currentState the current state with the corresponding button to select
   */
  static void selectCorrectState(Map<State, Button> stateToButtonMap, State currentState) {
      // Selects exactly the button whose key equals currentState; if the state has no button,
      // every button is cleared.
      for (Entry<State, Button> entry : stateToButtonMap.entrySet()) {
          entry.getValue().setSelection(entry.getKey() == currentState);
      }
  }

  private void createMiscellaneousSection(Composite column) {
    Section sctnMiscellaneous = toolkit.createSection(column, Section.TITLE_BAR | Section.TWISTIE);
    sctnMiscellaneous.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.paintBordersFor(sctnMiscellaneous);
    sctnMiscellaneous.setText("Miscellaneous");
    sctnMiscellaneous.setExpanded(true);

    Composite miscellaneousComposite = toolkit.createComposite(sctnMiscellaneous, SWT.NONE);
    toolkit.paintBordersFor(miscellaneousComposite);
    sctnMiscellaneous.setClient(miscellaneousComposite);
    miscellaneousComposite.setLayout(new GridLayout(1, false));

    // The tooltip shows the log path built as user home directory, the platform separator and the
    // debugger's target log name.
    Button btnEnableDebugVmLogging = createBindedCheckbox(
            miscellaneousComposite,
            prefsConfig.debugNewDebuggerLogging,
            "Enable VM debugger logging (requires Eclipse restart)",
            String.format("The log is stored in %s file. The new setting will not take effect until IDE restart.",
                JRebelConfiguration.getUserHomeDir().getAbsolutePath() +
                File.separator +
                DebuggerIntegration.getTargetLogName()
            )
    );

    Button preLaunchCheck = createBindedCheckbox(
            miscellaneousComposite,
            prefsConfig.preLaunchCheck,
            "Prompt to launch with JRebel agent for JRebel-enabled applications"
    );

    // Fires on any change of the VM debugger logging option, checked or unchecked, and restarts
    // the workbench only if the user agrees.
    IValueChangedListener<Boolean> restartListener = new IValueChangedListener<Boolean>() {
      @Override
      public void valueChanged(IOption<Boolean> option) {
        if (RestartDialog.openQuestion(getShell())) {
          PlatformUI.getWorkbench().restart();
        }
      }
    };
    // Registered in the context so the restart prompt stops once the page is disposed.
    OptionBinding.bindListener(context, prefsConfig.debugNewDebuggerLogging, restartListener);

    Hyperlink linkResetNotificationPrefs = toolkit.createHyperlink(miscellaneousComposite, "Restore default settings for JRebel notifications", SWT.NONE);
    linkResetNotificationPrefs.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // open returns the index of the pressed button; Yes sits at index 0, the same value as OK,
        // so only Yes resets the blocked notification types.
        MessageDialog dialog = new ResetBlockedNotificationsDialog(getParent().getShell());
        if (dialog.open() == MessageDialog.OK) {
          NotificationPermissions.resetBlockedTypes();
        }
      }
    });
    toolkit.paintBordersFor(linkResetNotificationPrefs);
  }

  /**
   * A Yes/Cancel question dialog with the product image, where Yes (index 0) is the default
   * button.
   */
  private static class ResetBlockedNotificationsDialog extends MessageDialog {
    private static final String[] yesCancel = new String[] {IDialogConstants.YES_LABEL, IDialogConstants.CANCEL_LABEL};

    private ResetBlockedNotificationsDialog(Shell parentShell) {
      super(
        parentShell,
        "Reset JRebel notification settings?",
        RebelImage.JREBEL.getImage(),
        "This will reset your JRebel notification settings. Are you sure?",
        MessageDialog.QUESTION,
        yesCancel,
        0);
    }
  }

  private void createAgentSection(Composite column) {
    Section sctnAgent = toolkit.createSection(column, Section.EXPANDED | Section.TITLE_BAR | Section.COMPACT | Section.TWISTIE);
    sctnAgent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(sctnAgent);
    sctnAgent.setText("JRebel Agent");
    sctnAgent.setExpanded(true);

    OverviewSection overviewSection = new OverviewSection(sctnAgent, SWT.WRAP, configView);
    sctnAgent.setClient(overviewSection);

    // Registered with the inherited disposables list together with the page's other owned parts.
    disposables.add(overviewSection);
  }

  private void createRebelXmlGenerationSection(Composite column) {
    Section section = toolkit.createSection(column, Section.EXPANDED | Section.TITLE_BAR | Section.COMPACT | Section.TWISTIE);
    section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(section);
    section.setText("rebel.xml generation");
    section.setExpanded(true);

    createRebelXmlGenerationSectionComposite(section);
  }

  /**
   * Called again on every refresh after the old client is disposed, so counts, links and the
   * checkbox are always rebuilt from fresh data.
   */
  private void createRebelXmlGenerationSectionComposite(final Section section) {
    final Composite composite = toolkit.createComposite(section, SWT.NONE);
    toolkit.paintBordersFor(composite);
    section.setClient(composite);

    GridLayout layout = new GridLayout(1, false);
    composite.setLayout(layout);

    // Project lists are read once per build; the left list feeds the IDE-generation count and the
    // right list the external-generation count.
    final Pair<List<EclipseIdeProject>, List<EclipseIdeProject>> ideExternalGenerationModules = RebelXmlGenerationSource.getIdeExternalGenerationModules();
    final int ideGenerationCount = ideExternalGenerationModules.getLeft().size();
    final int externalGenerationCount = ideExternalGenerationModules.getRight().size();

    new ZtLabel(composite)
        .text("Each project requires a rebel.xml configuration file to be reloadable with JRebel.").newline()
        .text("By default, these files are generated by the JRebel IDE plugin.");
    SwtTools.addSpacing(composite);

    // With count 0 this reads "No open projects" then "are", with 1 "1 open project" then "is",
    // and with 3 "3 open projects" then "are".
    new ZtLabel(composite)
        .macSafeBold((ideGenerationCount > 0 ? "" + ideGenerationCount : "No") + " open " + plural("project", ideGenerationCount))
        .text(plural("is", ideGenerationCount) + " configured to use JRebel IDE plugin rebel.xml generation.").newline()
        .macSafeBold((externalGenerationCount > 0 ? "" + externalGenerationCount : "No") + " open " + plural("project", externalGenerationCount))
        .text(plural("is", externalGenerationCount) + " configured to use external rebel.xml generation.");
    SwtTools.addSpacing(composite);

    // Both switch links go here so that either action disables both, blocking a second bulk switch
    // until the refresh rebuilds enabled links.
    final List<Control> links = new ArrayList<Control>();

    final RebelXmlGenerationSource generator = new RebelXmlGenerationSource();

    // Switches every project to IDE generation with no confirmation, running the work in a Job and
    // refreshing the section on the UI thread afterwards.
    ZtLabel convertToIdeGenerationLabel = new ZtLabel(composite).link("Switch projects to IDE generation", e -> {
      log.debug("Will switch projects to ide generation");
      disable(links);
      Job job = new Job("Switching projects to IDE rebel.xml generation") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
          generator.convertAllToIdeGenerationBulk();
          EclipseUtil.runInUiThread(() -> refreshRebelXmlGenerationSection(section));
          return Status.OK_STATUS;
        }
      };
      // The shared rule queues this job behind any other bulk switch still running.
      job.setRule(bulkChangeRule);
      job.schedule();
    });
    links.add(convertToIdeGenerationLabel.lastDisableableObject());

    ZtLabel convertToExtGenerationLabel = new ZtLabel(composite).link("Switch projects to external build tool generation", e -> {
      // Lists the projects again at click time, since the counts shown may be out of date; with
      // nothing to convert, no dialog or job is started.
      final List<EclipseIdeProject> modulesToConvert = RebelXmlGenerationSource.getIdeExternalGenerationModules().getLeft();
      if (modulesToConvert.isEmpty()) {
        log.info("No modules to convert to external - not showing dialog, doing nothing");
        return;
      }
      // Only the projects listed in the confirmation dialog are converted.
      boolean result = ConfirmSwitchToExternalGenerationDialog.openQuestion(getShell(), modulesToConvert);
      if (result) {
        log.debug("Will switch {} projects to external generation", modulesToConvert.size());
        disable(links);
        Job job = new Job("Switching projects to external rebel.xml generation") {
          @Override
          protected IStatus run(IProgressMonitor monitor) {
            // The blocking conversion runs on the job's thread, so the refresh is queued only
            // after it returns.
            generator.convertToExternalGenerationBlockingBulk(modulesToConvert);
            EclipseUtil.runInUiThread(() -> refreshRebelXmlGenerationSection(section));
            return Status.OK_STATUS;
          }
        };
        job.setRule(bulkChangeRule);
        job.schedule();
      }
    });
    links.add(convertToExtGenerationLabel.lastDisableableObject());

    SwtTools.addSpacing(composite);

    final Button noAutoConvertButton = new Button(composite, SWT.CHECK);
    noAutoConvertButton.setText("Never switch projects to external rebel.xml generation automatically");
    // Read straight from IdeInstance and written on each toggle, outside the binding context.
    boolean value = IdeInstance.getInstance().isExternalAutoconvertDisabled();
    noAutoConvertButton.setSelection(value);
    noAutoConvertButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        IdeInstance.getInstance().setExternalAutoconvertDisabled(noAutoConvertButton.getSelection());
      }
    });
  }

  /**
   * Used on the two switch links; they stay disabled until the section is rebuilt.
   */
  private void disable(List<Control> controls) {
    for (Control control : controls) {
      control.setEnabled(false);
    }
  }

  /**
   * Invoked from job threads through runInUiThread, when the page may already be gone, hence the
   * disposed check before swapping in a new client composite.
   */
  final void refreshRebelXmlGenerationSection(Section section) {
    if (!isDisposed()) {
      section.getClient().dispose();
      createRebelXmlGenerationSectionComposite(section);
      // changed is false and all is true, so every descendant is laid out again to fit the rebuilt
      // content.
      layout(false, true);
    }
  }

  /**
   * Accepts only "project" and "is"; a count of exactly 1 keeps the singular, and 0 or any other
   * count gives "projects" or "are". Any other text throws IllegalArgumentException.
   */
  private String plural(String text, int count) {
    boolean single = (count == 1);
    switch (text) {
      case "project": return single ? text : text + "s";
      case "is": return single ? "is" : "are";
    }
    throw new IllegalArgumentException("unexpected string '" + text + "'");
  }

  private Button createBindedCheckbox(Composite parent, IOption<Boolean> bindedOption, String text) {
    // Same as the four-argument form with no tooltip.
    return createBindedCheckbox(parent, bindedOption, text, null);
  }

  private Button createBindedCheckbox(Composite parent, IOption<Boolean> bindedOption, String text, String tooltipText) {
    Button btn = new Button(parent, SWT.CHECK);
    toolkit.adapt(btn, true, true);
    btn.setText(text);
    // A null tooltip text leaves the button with no tooltip.
    btn.setToolTipText(tooltipText);
    // Binding through the shared context keeps the checkbox and option in step until dispose
    // unbinds it.
    OptionBinding.bind(context, btn, bindedOption);
    return btn;
  }

  /**
   * Asks configView on every call instead of caching the configuration.
   */
  public JRebelConfiguration getConfiguration() {
    return configView.getConfiguration();
  }

  @Override
  public void dispose() {
    // Bindings are removed first so no listener reaches widgets being disposed, and clearing the
    // static map makes pending consent callbacks skip their update.
    context.unbindAll();
    stateToButtonMap = null;
    super.dispose();
  }

  /**
   * Consent dialog callback that only updates the radio buttons and does not store a state: true
   * selects personal, false selects anonymous. The work is moved to the UI thread and skipped when
   * no page currently owns the map.
   */
  public static class ConsentButtonsStateUpdater implements DialogResultCallback {

    @Override
    public void onResult(final boolean result) {
      EclipseUtil.runInUiThread(new Runnable() {

        @Override
        public void run() {
          if (stateToButtonMap != null) {
            selectCorrectState(stateToButtonMap, result
              ? State.PERSONAL_METRICS
              : State.ANONYMOUS_METRICS);
          }
        }
      });
    }
  }
}
