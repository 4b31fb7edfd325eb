/*
 * Provides a fallback entry for the configuration center's servers area: it builds no tab and
 * reports no container roots, and its control is just an italic label saying no Java EE servers
 * were found.
 */
package org.zeroturnaround.eclipse.config.ui.servers;

import java.io.File;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTab;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTabProvider;
import org.zeroturnaround.eclipse.ui.SWTUtil;

public class NoJeeServersTabProvider implements IConfigCenterServersTabProvider {
  public int priority() {
    return 100;
  }

  public IConfigCenterServersTab createTab(CTabFolder tabFolder) {
    return null;
  }

  public Set<File> getKnownContainerRoots() {
    return null;
  }

  public boolean isEnabled() {
    return true;
  }

  @Override
  public void createControl(Composite parent) {
    Label lbl = new Label(parent, SWT.NONE);
    // The leading and trailing newlines add blank lines around the message inside the label.
    lbl.setText("\nNo Java EE servers found.\n\n");
    SWTUtil.setFontStyle(lbl, SWT.ITALIC);
  }
}
