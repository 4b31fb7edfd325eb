/*
 * Panel giving startup instructions for a remote server, with the OS chosen in a combo and a
 * remote default path preselected. It adds a download step before a Windows record's steps and a
 * final link step to the remote-server configuration after any real record. The two flags are
 * reset by beforeSection at the start of each rebuild. Each hook therefore contributes at most
 * once per rebuild, and its second call returns null, which ends SWTManualPanel's hook loop.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.swt.CodeSnippetPanel;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.swt.StyledLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;

public final class SWTStartupRemotePanel extends SWTAbstractListPanel {

  private static final PlutoInfoContainer dataSource = new PlutoInfoContainer(PlutoUtils.readResource("manual_remote.txt"));
  /**
   * Set once the end or start step has been added in the current rebuild; both flags are reset in
   * beforeSection.
   */
  private boolean endFlag;
  private boolean startFlag;

  public SWTStartupRemotePanel(Composite parent, int style) {
    super("Use the following startup scripts when running JRebel on a remote server.", parent, style);
    SWTManualPanel mpanel = new SWTManualPanel(this, SWT.NONE, dataSource, null, this);
    EclipseUtil.runInUiThread(() -> mpanel.selectPath(PlutoUtils.DEFAULT_SELECTION_REMOTE));
  }

  @Override
  public void beforeSection() {
    super.beforeSection();
    endFlag = false;
    startFlag = false;
  }

  @Override
  public Control onEndOfSection(Composite parent, PlutoInfoContainer.Record record, int itemIndex) {
    // Null or fake records get no closing step.
    if (record == null || record.isFake()) {
      return null;
    }

    if (endFlag) {
      return null;
    }

    endFlag = true;

    Composite result = new Composite(parent, SWT.NONE);
    RowLayout rl = new RowLayout(SWT.HORIZONTAL);
    // The 30-pixel bottom margin separates this closing step from whatever follows in the panel.
    rl.marginBottom = 30;
    rl.marginHeight = 0;
    rl.marginLeft = 0;
    rl.marginRight = 0;
    rl.marginTop = 0;
    rl.marginWidth = 0;
    // On macOS the row spacing is set to 0 so the step number sits directly against the link.
    if (EnvironmentUtil .isMac()) {
      rl.spacing = 0;
    }

    result.setLayout(rl);

    // itemIndex continues the step numbering, so after three record steps and no start step this
    // label reads "*4.*".
    StyledLabel label = new StyledLabel(result, SWT.NULL, new StringBuilder("*").append(itemIndex).append(".*").toString());
    label.setForeground(parent.getForeground());

    Link link = new Link(result, SWT.NONE);
    link.setText("Next \u2192 <a>add the remote server to the IDE</a>.");
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        JRebelConfigCenter.openRemoteServers(false);
      }
    });

    return result;
  }

  @Override
  public Control onStartOfSection(Composite parent, PlutoInfoContainer.Record record, int itemIndex) {
    if (record == null || record.isFake()) {
      return null;
    }

    Composite result = null;

    // Checked before any widget is created, so the loop's second call adds nothing and returns
    // null.
    if (startFlag) {
      return null;
    }

    // Set for every name, so a record not named Windows also ends the loop on the first call, adds
    // no step, and numbering starts at 1.
    startFlag = true;

    if (record.getName().equalsIgnoreCase("windows")) {

      result = new Composite(parent, SWT.NONE);
      RowLayout rl = new RowLayout(SWT.HORIZONTAL);
      result.setLayout(rl);
      rl.marginBottom = 0;
      rl.marginHeight = 0;
      rl.marginLeft = 0;
      rl.marginRight = 0;
      rl.marginTop = 0;
      rl.marginWidth = 0;
      if (EnvironmentUtil.isMac()) {
        rl.spacing = 0;
      }

      new StyledLabel(result, SWT.NONE,  new StringBuilder("*").append(itemIndex).append(".*").toString());

      Label downloadLabel = new Label(result, SWT.NONE);
      downloadLabel.setText("Download and extract JRebel onto the remote server. Download link:");

      // Created on parent, not on the row, so the download snippet appears on its own line below
      // the numbered text.
      new CodeSnippetPanel(parent, SWT.NONE, isDarkTheme(), "https://dl.example/jrebel-stable-nosetup.zip", 50);
    }
    return result;
  }

  @Override
  public Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String osName) {
    // The macro properties depend only on the selected OS name, not on the record.
    return PlutoUtils.createPropertiesRemote(osName);
  }

}
