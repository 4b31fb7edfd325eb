/*
 * Shows setup instructions chosen by JVM bitness, target environment and, unless fixed by the
 * caller, OS, all picked from read-only combos filled from a PlutoInfoContainer. A change in any
 * combo leads to selectForCurrent, which looks up the record for the path JVM, server, OS and
 * calls fillPanelForRecord to rebuild mainPanel. The JVM combo drives the server list, so a JVM
 * change runs updateServerList first. An optional SWTCustomer adds extra numbered steps before and
 * after the record's steps, supplies macro properties and reports the theme; selectPath sets the
 * combos from code on the UI thread.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions;

import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.swt.SWTStartupComponentConverter;
import org.zeroturnaround.eclipse.ui.swt.CustomFormToolkit;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoMacro;
import org.zeroturnaround.jrebel.ide.common.pluto.StepParser;

public final class SWTManualPanel extends Composite {

  private final CustomFormToolkit toolkit = new CustomFormToolkit(Display.getCurrent());
  private final Composite mainComposite;
  private final SWTCustomer customer;
  private final PlutoInfoContainer dataSource;
  /**
   * When set, the OS combo is hidden and this name is used in every lookup.
   */
  private final String preselectedOsName;
  private final Combo comboOS;
  private final Combo comboJDK;
  private final Combo comboServer;
  private final Composite mainPanel;

  /**
   * @param osName If not null then fixed os field.
   */
  public SWTManualPanel(Composite parent, int style,
      PlutoInfoContainer container, String osName, SWTCustomer customer) {
    super(parent, style);
    this.customer = customer;
    dataSource = container;
    preselectedOsName = osName;

    // mainComposite: combosComposite, mainPanel

    setBackgroundMode(SWT.INHERIT_FORCE);
    addDisposeListener((e) -> toolkit.dispose());
    setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout());

    mainComposite = toolkit.createComposite(this);
    GridLayout manualPanelLayout = new GridLayout(1, false);
    manualPanelLayout.marginWidth = 0;

    mainComposite.setLayout(manualPanelLayout);

    Composite combosComposite = new Composite(mainComposite, SWT.NULL);
    // With a fixed OS only the JVM and server combos share the row, so two equal columns are used
    // instead of three.
    GridLayout combosLayout = new GridLayout(osName != null ? 2 : 3, true);
    combosLayout.marginWidth = 0;
    combosComposite.setLayout(combosLayout);
    combosComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
    toolkit.adapt(combosComposite);
    toolkit.paintBordersFor(combosComposite);

    comboOS = new Combo(combosComposite, SWT.READ_ONLY);
    comboOS.setBounds(0, 0, 37, 28);
    toolkit.adapt(comboOS);
    toolkit.paintBordersFor(comboOS);

    comboJDK = new Combo(combosComposite, SWT.READ_ONLY);
    comboJDK.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
    comboJDK.setBounds(0, 0, 37, 28);
    toolkit.adapt(comboJDK);
    toolkit.paintBordersFor(comboJDK);

    comboServer = new Combo(combosComposite, SWT.READ_ONLY);
    comboServer.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
    comboServer.setBounds(0, 0, 37, 28);
    toolkit.adapt(comboServer);
    toolkit.paintBordersFor(comboServer);

    if (osName != null) {
      comboOS.setVisible(false);
      comboOS.setEnabled(false);
      GridData gd = new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1);
      // exclude removes the hidden OS combo from the grid, so it leaves no empty cell.
      gd.exclude = true;
      comboOS.setLayoutData(gd);
    } else {
      comboOS.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
    }

    // Index 0 of each combo is a placeholder text; updateServerList and selectPath compare against
    // these exact strings.
    comboJDK.add("Select JVM bitness");
    // The level argument matches the position used in the lookup paths of selectForCurrent: 1
    // lists JVM names here and 3 lists OS names below.
    for (String r : dataSource.extractUniqueNames(dataSource.getRoot(), 1)) {
      comboJDK.add(r);
    }
    comboJDK.select(0);

    comboOS.add("Select remote OS");
    for (String r : dataSource.extractUniqueNames(dataSource.getRoot(), 3)) {
      comboOS.add(r);
    }
    comboOS.select(0);

    SelectionListener listener = new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == comboServer || e.getSource() == comboOS) {
          // Target environment or OS has changed.
          selectForCurrent();
        } else {
          // JVM has changed.
          updateServerList();
          // The server list depends on the chosen JVM, so it is rebuilt before the record lookup.
          selectForCurrent();
        }
      }

    };

    comboJDK.addSelectionListener(listener);
    comboOS.addSelectionListener(listener);
    comboServer.addSelectionListener(listener);

    mainPanel = new Composite(mainComposite, SWT.NONE);

    mainPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    GridLayout instructionsLayout = new GridLayout(1, true);
    instructionsLayout.marginWidth = 0;
    mainPanel.setLayout(instructionsLayout);

    doLayout();
  }

  private void selectForCurrent() {
    PlutoInfoContainer.Record record;

    // Uses the preselected OS if one was given, otherwise the OS combo text, which may still be
    // the placeholder.
    String selectedOs = preselectedOsName == null ? comboOS.getText() : preselectedOsName;

    // macOS forces the 64-bit JVM entry and locks the JVM combo; the server list is rebuilt
    // because the JVM may have changed. Choosing any other OS unlocks the combo.
    if ("macOS".equals(selectedOs)) {
      // force JVM to be 64 for MacOs
      comboJDK.select(findIndexOfItem(comboJDK, "64-bit JVM"));
      comboJDK.setEnabled(false);
      updateServerList();
    } else if (!comboJDK.isEnabled()) {
      comboJDK.setEnabled(true);
    }

    // If no record matches the path, for example while a placeholder is selected,
    // fillPanelForRecord only clears the panel.
    record = dataSource.findForPath(new String[] { comboJDK.getText(), comboServer.getText(), selectedOs });

    fillPanelForRecord(record, selectedOs, comboJDK.getText());
  }

  private void fillPanelForRecord(PlutoInfoContainer.Record record, String selectedOs, String selectedJdk) {
    // Called before each rebuild, so a customer can reset per-rebuild state.
    if (customer != null) {
      customer.beforeSection();
    }

    for (Control c : mainPanel.getChildren()) {
      c.dispose();
    }

    if (record != null) {
      Properties propertiesFromCustomer = customer == null ? null : customer.getPropertiesFormattedForOS(record, selectedOs);
      // Customer properties take priority; each PlutoMacro name the customer did not supply gets
      // the macro's default for the selected OS and JVM.
      Properties props = propertiesFromCustomer == null ? new Properties() : propertiesFromCustomer;
      for (PlutoMacro m : PlutoMacro.values()) {
        if (!props.containsKey(m.getName())) {
          props.setProperty(m.getName(), m.getDefault(selectedOs, selectedJdk));
        }
      }

      // index counts steps. The start hook is called with 1, 2 and so on until it returns null,
      // and the decrement undoes the final null call. If one control is returned, index ends at 1
      // and the record's steps are numbered from 2.
      int index = 0;
      if (customer != null) {
        Control compo;
        do {
          compo = customer.onStartOfSection(mainPanel, record, ++index);
        } while (compo != null);
        index--;
      }

      for (PlutoInfoContainer.Record item : record.getRecords()) {
        // Builds a prefix such as "*2.* " for the step heading; the step's sub-items are converted
        // without a prefix.
        String textPrefix = new StringBuilder("*").append(Integer.toString(++index)).append(".* ").toString();
        SWTStartupComponentConverter.getInstance().convert(mainPanel, item.getParsed(), textPrefix,
            customer != null && customer.isDarkTheme(), props);
        for (StepParser.Result r : item.getItems()) {
          SWTStartupComponentConverter.getInstance().convert(mainPanel, r, null,
              customer != null && customer.isDarkTheme(), props);
        }
      }

      if (customer != null) {
        Control compo;
        do {
          // Continues the numbering: after a start control and three record steps, index is 4, so
          // the first end hook gets 5; it is called again until it returns null.
          compo = customer.onEndOfSection(mainPanel, record, ++index);
        } while (compo != null);
      }
    }
    doLayout();
  }

  private void doLayout() {
    // Tells the enclosing scroll area that mainPanel's content changed so it can re-measure.
    ScrollBars.contentsChanged(mainPanel);
  }

  private void updateServerList() {
    String jdk = comboJDK.getText();
    // Remembers the server by name so the same server can stay selected when the list is rebuilt
    // for another JVM.
    String selection = comboServer.getItemCount() > 0 ? comboServer.getItem(comboServer.getSelectionIndex()) : null;

    comboServer.removeAll();
    // With no record for this JVM text, the server combo stays empty.
    PlutoInfoContainer.Record rec = dataSource.findForPath(new String[] { jdk });
    if (rec != null) {
      int newIndex = 0;
      comboServer.add("Select target environment");
      List<String> uniqueServerNames = dataSource.extractUniqueNames(rec, 1);
      for (int i = 0; i < uniqueServerNames.size(); i++) {
        String serverName = uniqueServerNames.get(i);
        comboServer.add(serverName);
        if (serverName.equals(selection) && !jdk.equals("Select JVM bitness")) {
          // Adding 1 skips the placeholder at index 0; if the old server is the third name, i is 2
          // and newIndex is 3. With the JVM placeholder selected, the placeholder is kept instead.
          newIndex = i + 1;
        }
      }
      comboServer.select(newIndex);
    }
  }

  private static int findIndexOfItem(Combo combo, String str) {
    for (int i = 0; i < combo.getItemCount(); i++) {
      if (str.equals(combo.getItem(i))) {
        return i;
      }
    }
    // -1 means not found; SWT's Combo.select ignores an out-of-range index, so that combo keeps
    // its current selection.
    return -1;
  }

  /**
   * Items are taken in the order JVM, server, OS; a null item picks that combo's placeholder,
   * fewer items leave the remaining combos unchanged, and items past the third are ignored. Each
   * step runs selectForCurrent so the next combo's choices reflect the previous one, and the final
   * call renders the result.
   */
  public void selectPath(final String... items) {
    EclipseUtil.runInUiThread(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < items.length; i++) {
          switch (i) {
          case 0:
            comboJDK.select(findIndexOfItem(comboJDK, items[i] == null ? "Select JVM bitness" : items[i]));
            updateServerList();
            selectForCurrent();
            break;
          case 1:
            comboServer.select(findIndexOfItem(comboServer, items[i] == null ? "Select target environment" : items[i]));
            selectForCurrent();
            break;
          case 2:
            comboOS.select(findIndexOfItem(comboOS, items[i] == null ? "Select remote OS" : items[i]));
            selectForCurrent();
            break;
          }
        }
        selectForCurrent();
      }
    });
  }

  /**
   * Hooks the panel calls while rebuilding: beforeSection once per rebuild, the section hooks
   * repeatedly with increasing step numbers until they return null, isDarkTheme for each converted
   * item, and getPropertiesFormattedForOS once for each record shown.
   */
  public interface SWTCustomer {

    void beforeSection();

    Control onStartOfSection(Composite parent, PlutoInfoContainer.Record record, int itemIndex);

    Control onEndOfSection(Composite parent, PlutoInfoContainer.Record record, int itemIndex);

    boolean isDarkTheme();

    Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String osName);
  }

}
