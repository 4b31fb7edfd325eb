/*
 * Builds the startup configuration page, where three radio buttons choose how the server is run
 * (from the IDE, from a local command line, or on a remote machine) and the area below shows the
 * matching settings or instructions. Each selection change disposes and recreates the scroll panel
 * and its content, then fills it with the panel for the selected radio. Two preferences are kept:
 * the radio index goes to the plugin preference store when the page is disposed and is read back
 * when the radios are created, while the chosen scenario is saved through
 * StartupScenarioPreferences on radio selection, on tab selection and in selectScenario.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.extension.ConfigCenterServersTabProviders;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTabProvider;
import org.zeroturnaround.eclipse.config.ui.servers.NoJeeServersTabProvider;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.SWTStartupCLIPanel;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.SWTStartupRemotePanel;
import org.zeroturnaround.eclipse.ui.swt.BoldLabel;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenario;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenarioPreferences;

public final class StartupPage extends AbstractPage {

  public static final int DRAW_AREA_WIDTH = 700;

  /**
   * Pairs a scenario with its radio button; the array below holds three of these in the order of
   * createRadio's index argument, which is also the stored radio index.
   */
  private static class StartupModel {
    final StartupScenario scenario;
    final Button radio;
    StartupModel(StartupScenario scenario, Button radio) {
      this.scenario = scenario;
      this.radio = radio;
    }
  }

  private final Composite mainComposite;
  /**
   * Filled by createRadioButtons; updateStartupScenario dereferences slots 0 to 2, so it must not
   * run before the radios exist.
   */
  private StartupModel[] startupScenarios = new StartupModel[3];
  
  // for releasing resources
  private Composite startupScenarioDrawArea;
  private ScrolledComposite scrolledPanel;

  private final Composite leftColumn;
  private IConfigCenterServersTabProvider runViaIdeTabProvider;

  public StartupPage(Composite parent, final IRebelConfigView configView) {
    super(parent, SWT.NONE, configView, "Startup");

    // The radio index is stored at disposal so the next page instance starts on the same radio,
    // then the form toolkit is released.
    addDisposeListener(event -> {
      rememberSelectedRadioButton();
      toolkit.dispose();
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout());
    
    mainComposite = toolkit.createComposite(this);
    
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginTop = 5;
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

    new BoldLabel(leftColumn, "How do you run your server or application?");
    createRadioButtons(leftColumn);
    createHorizontalSplitter(leftColumn);

    // pick the servers tab contribution used for the "Run via IDE" scenario
    initializeContentProviders();

    // Must come after createRadioButtons and initializeContentProviders, because it reads the
    // radio states and may call runViaIdeTabProvider.
    updateStartupScenario();
  }

  /**
   * Picks the provider whose class has exactly the given fully qualified name, comparing names
   * rather than types; if several matched, the last would win. When none matches,
   * NoJeeServersTabProvider is used, so runViaIdeTabProvider is never null after this method.
   */
  private void initializeContentProviders() {
    for (IConfigCenterServersTabProvider provider : ConfigCenterServersTabProviders.getProviders()) {
      String name = provider.getClass().getName();
      if (name.equals("org.zeroturnaround.eclipse.wtp.ui.config.WTPServersTabProvider")) {
        runViaIdeTabProvider = provider;
      }
    }
    if (runViaIdeTabProvider == null) {
      runViaIdeTabProvider = new NoJeeServersTabProvider();
    }
  }

  /**
   * The remembered index decides which radio starts selected; if it matches none of 0, 1 or 2, no
   * radio is selected and updateStartupScenario leaves the area empty.
   */
  private void createRadioButtons(Composite parent) {
    int rememberedSelection = getRememberedRadioButton();

    Composite radiosComposite = toolkit.createComposite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(3, false);
    layout.horizontalSpacing = 20;
    layout.marginHeight = 10;
    radiosComposite.setLayout(layout);

    createRadio(radiosComposite, 0, "Run via IDE", rememberedSelection, StartupScenario.IDE,
        "Review and configure application servers launched via your IDE. JRebel startup parameter will be added to any server you enable from here.");
    createRadio(radiosComposite, 1, "Run locally from command line", rememberedSelection, StartupScenario.CLI,
        "Generate and review startup scripts for servers launched from outside the IDE on local machine. JRebel startup parameter has to be present in the server startup script.");
    createRadio(radiosComposite, 2, "Run on a remote server or VM", rememberedSelection, StartupScenario.REMOTE,
        "Generate and review startup scripts for servers launched on a remote machine. JRebel startup parameter has to be present in the remote server startup script.");
  }

  private void createRadio(Composite parent, int index, String text, int rememberedSelection,
                           final StartupScenario scenario, String toolTipText) {
    final Button radio = new Button(parent, SWT.RADIO);
    radio.setSelection(index == rememberedSelection);
    radio.setText(text);
    radio.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // SWT sends a selection event to the radio being deselected as well as to the one being
        // selected; this check lets only the newly selected radio save and rebuild, so one click
        // rebuilds once.
        if (radio.getSelection()) {
          saveSelectedTabToPrefs();
          updateStartupScenario();
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // Default selection rebuilds the area but does not save the scenario.
        updateStartupScenario();
      }
    });
    
    radio.setToolTipText(toolTipText);
    
    // The index is also the array slot, so each call must use a distinct index in 0 to 2.
    startupScenarios[index] = new StartupModel(scenario, radio);
  }

  private void createHorizontalSplitter(Composite leftColumn) {
    // horizontal splitter
    final Label separator = new Label(leftColumn, SWT.SEPARATOR | SWT.HORIZONTAL);
    separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
  }

  private void createRunViaIDEPage(Composite parent) {
    // 1st line description text
    new BoldLabel(parent, "JRebel is automatically enabled for new servers and standalone applications.");

    Composite area4 = toolkit.createComposite(parent);
    area4.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    // Four equal-width columns with area3 spanning three of them, so the provider's control gets
    // three quarters of the width and the last quarter stays empty.
    GridLayout layout4 = new GridLayout(4, true);
    layout4.horizontalSpacing = 0;
    layout4.marginWidth = 0;
    layout4.marginHeight = 0;
    area4.setLayout(layout4);

    // container, which holds all general ide server config components
    Composite area3 = toolkit.createComposite(area4);
    area3.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
    GridLayout layout3 = new GridLayout(1, true);
    layout3.horizontalSpacing = 0;
    layout3.marginWidth = 0;
    layout3.marginHeight = 0;
    area3.setLayout(layout3);

    runViaIdeTabProvider.createControl(area3);

    // 3rd line explanation text
    new BoldLabel(parent, "To disable JRebel for standalone applications, open project run configuration.");

    parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
  }

  private void createRunUsingCLIPage(Composite parent) {
    new SWTStartupCLIPanel(parent, SWT.NONE);
  }

  private void createRunOnARemoteServerPage(Composite parent) {
    new SWTStartupRemotePanel(parent, SWT.NONE);
  }

  /**
   * Each call throws away the previous panel and builds a new one; with no radio selected the new
   * area stays empty. layout(false, true) then lays out all descendants of the page.
   */
  private void updateStartupScenario() {
    reCreateStartupScenarioDrawArea();

    if (startupScenarios[0].radio.getSelection()) {
      createRunViaIDEPage(startupScenarioDrawArea);
    } else if (startupScenarios[1].radio.getSelection()) {
      createRunUsingCLIPage(startupScenarioDrawArea);
    } else if (startupScenarios[2].radio.getSelection()) {
      createRunOnARemoteServerPage(startupScenarioDrawArea);
    }

    layout(false, true);

    ScrollBars.contentsChanged(startupScenarioDrawArea);
  }

  /**
   * Disposing scrolledPanel takes the old content with it; the new scroll panel is appended to
   * leftColumn after the title, radios and separator, which stay in place.
   */
  private void reCreateStartupScenarioDrawArea() {
    if (scrolledPanel != null) {
      scrolledPanel.dispose(); // also disposes startupScenarioDrawArea
    }
    scrolledPanel = null;
    startupScenarioDrawArea = null;
    
    scrolledPanel = new ScrolledComposite(leftColumn, SWT.V_SCROLL);
    scrolledPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    scrolledPanel.setExpandHorizontal(true);
    scrolledPanel.setExpandVertical(true);
    scrolledPanel.setBackgroundMode(SWT.INHERIT_FORCE);
    
    startupScenarioDrawArea = toolkit.createComposite(scrolledPanel);
    startupScenarioDrawArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    toolkit.paintBordersFor(startupScenarioDrawArea);

    GridLayout startupScenarioLayout = new GridLayout(1, false);
    startupScenarioLayout.verticalSpacing = 0;
    startupScenarioLayout.marginTop = 15;
    startupScenarioLayout.marginHeight = 0;
    startupScenarioLayout.marginWidth = 0;
    startupScenarioDrawArea.setLayout(startupScenarioLayout);
    
    scrolledPanel.setContent(startupScenarioDrawArea);
    
    leftColumn.setSize(leftColumn.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    leftColumn.setRedraw(true);
  }
  
  /**
   * Programmatic setSelection fires no selection event in SWT, so this method saves and rebuilds
   * itself. The XOR flags a change: with IDE selected and CLI requested, IDE goes true to false
   * and CLI false to true, so an update follows; requesting the already selected scenario changes
   * nothing and saves nothing. A null argument is ignored.
   */
  public void selectScenario(final StartupScenario selectScenario){
    if (selectScenario != null){
      boolean isUpdateNeeded = false;
      for (StartupModel startupScenario : startupScenarios) {
        boolean shouldBeSelected = startupScenario.scenario.equals(selectScenario);
        boolean currentValue = startupScenario.radio.getSelection();
        startupScenario.radio.setSelection(shouldBeSelected);
        isUpdateNeeded |= currentValue ^ shouldBeSelected;
      }
      if (isUpdateNeeded){
        saveSelectedTabToPrefs();
        updateStartupScenario();
      }
    }
  }
  
  /**
   * Stores the index of the first selected radio; if none is selected nothing is written and the
   * previous value stays.
   */
  private void rememberSelectedRadioButton() {
    for (int i = 0; i < startupScenarios.length; i++) {
      if (startupScenarios[i].radio.getSelection()) {
        RebelPlugin.getDefault().getPreferenceStore().setValue("jrebelRunViaIdeRadio", i);
        break;
      }
    }
  }

  private int getRememberedRadioButton() {
    return RebelPlugin.getDefault().getPreferenceStore().getInt("jrebelRunViaIdeRadio");
  }

  @Override
  public void onTabSelected() {
    // Each visit to the tab re-saves the scenario of the currently selected radio.
    saveSelectedTabToPrefs();
  }

  /**
   * Saves the first selected radio's scenario and stops; with no radio selected it saves nothing.
   */
  private void saveSelectedTabToPrefs() {
    for (StartupModel startupScenario : startupScenarios) {
      if (startupScenario.radio.getSelection()) {
        StartupScenarioPreferences.saveIdeStartupScenario(startupScenario.scenario);
        return;
      }
    }
  }

  @Override
  public void updateContent() {
    // Rebuilds the scenario area from the current radio state, recreating its panels.
    updateStartupScenario();
  }

}
