/*
 * Panel giving the command-line startup instructions for the local machine, built from a bundled
 * instruction resource. The local OS name is passed to SWTManualPanel, so only JVM and target
 * environment are offered, and a default local path is preselected once the panel is built.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;

public final class SWTStartupCLIPanel extends SWTAbstractListPanel {

  /**
   * Static, so the resource is read once when the class initializes and is shared by every panel
   * instance.
   */
  private static final PlutoInfoContainer dataSource = new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt"));

  public SWTStartupCLIPanel(Composite parent, int style) {
    super("Select your Java and target environment to generate the JRebel startup script.", parent, style);

    SWTManualPanel mpanel = new SWTManualPanel(this, SWT.NONE, dataSource, PlutoUtils.getOSName(), this);
    // The preselection is queued on the UI thread, so it runs after the panel has been set up.
    EclipseUtil.runInUiThread(() -> mpanel.selectPath(PlutoUtils.DEFAULT_SELECTION_LOCAL));
  }

  @Override
  public Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String osName) {
    // The record and OS are not used; the properties come only from the agent's jar file.
    return PlutoUtils.createPropertiesCli(JRebel.getGriffinAgent().getJarFile());
  }

}
