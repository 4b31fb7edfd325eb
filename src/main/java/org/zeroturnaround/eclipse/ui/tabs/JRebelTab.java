/*
 * Launch-configuration tab with two checkboxes that enable the JRebel and XRebel agents. Values
 * are read and written through an IRebelLaunchConfig created lazily from the first configuration
 * the tab sees. After a checkbox change, the next apply writes the flags and then re-initializes
 * the Java arguments, classpath and environment tabs once, so they show what the adaptor changed.
 * Applies made from within handleApplyPressed are skipped entirely.
 */
package org.zeroturnaround.eclipse.ui.tabs;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.RebelLaunchConfigProviders;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTFactory;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelTab extends AbstractLaunchConfigurationTab {
  
  private static final Log log = Log.getInstance(JRebelTab.class);
  
  protected Button fLaunchRebelButton;
  protected Button fLaunchXRebelButton;
  /**
   * False after a checkbox change; performApply sets it true after refreshing the other tabs, so
   * they are refreshed once per change.
   */
  private boolean argsApplied;
  /**
   * Created from the first configuration passed in and reused for all later ones; it may stay
   * null, and every use checks for that.
   */
  protected IRebelLaunchConfig adaptor;

  
  private void initAdaptor(ILaunchConfiguration config) {
    if (adaptor == null) {
      adaptor = RebelLaunchConfigProviders.createRebelLaunchConfig(config);
    }
  }
  
  public void createControl(Composite parent) {
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(1, true));
    
    comp.setFont(parent.getFont());
    setControl(comp);
    
    createLaunchRebelComponent(comp);
  }
  
  private void createLaunchRebelComponent(Composite parent) {
    Group jrebelGroup = SWTFactory.createGroup(parent, "JRebel", 1, 1, GridData.FILL_HORIZONTAL);
    fLaunchRebelButton = createCheckButton(jrebelGroup, "Enable JRebel agent");
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 1;
    fLaunchRebelButton.setLayoutData(data);
    fLaunchRebelButton.setFont(parent.getFont());
    fLaunchRebelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        rebelCheckboxChanged();
      }
    });

    Group xrebelGroup = SWTFactory.createGroup(parent, "XRebel", 1, 1, GridData.FILL_HORIZONTAL);
    fLaunchXRebelButton = createCheckButton(xrebelGroup, "Enable XRebel agent");
    fLaunchXRebelButton.setLayoutData(data);
    fLaunchXRebelButton.setFont(parent.getFont());
    fLaunchXRebelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        rebelCheckboxChanged();
      }
    });

    // Both checkboxes stay disabled when JRebel is not configured; initializeFrom can still set
    // their selection.
    if (!JRebel.isConfigured()) {
      fLaunchRebelButton.setEnabled(false);
      fLaunchXRebelButton.setEnabled(false);
    }
  }
  
  public String getName() {
    return "JRebel and XRebel";
  }
  
  public Image getImage() {
    return RebelImage.JREBEL.getImage();
  }
  
  public void initializeFrom(ILaunchConfiguration config) {
    initAdaptor(config);
    if (adaptor != null) {
      fLaunchRebelButton.setSelection(adaptor.isJRebelEnabled(config));
      fLaunchXRebelButton.setSelection(adaptor.isXRebelEnabled(config));
    }
    // Loading values into the checkboxes must not leave the tab marked as changed.
    setDirty(false);
  }
  
  public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    try {
      initAdaptor(config);
      if (adaptor != null) {
        // New configurations start with both agents off. The other tabs are then refreshed so they
        // pick up what the adaptor wrote.
        adaptor.setJRebelEnabled(config, false);
        adaptor.setXRebelEnabled(config, false);

        refreshArgumentsTab(config);
      }
    }
    catch (CoreException e) {
      log.error(e);
    }
  }
  
  protected void refreshArgumentsTab(ILaunchConfigurationWorkingCopy configuration) {
    ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
    if (dialog == null) {
      return;
    }
    ILaunchConfigurationTab[] tabs = dialog.getTabs();
    if (tabs == null) {
      return;
    }
    // Only these three tab kinds are re-initialized. Each is detached from the dialog while it
    // reloads, first from the saved original (when there is one) and then from the working copy,
    // and is reattached afterward.
    for (ILaunchConfigurationTab tab : tabs) {
      if (tab instanceof JavaArgumentsTab ||
          tab instanceof JavaClasspathTab ||
          tab instanceof EnvironmentTab) {
        tab.setLaunchConfigurationDialog(null);
        if(configuration.getOriginal() != null) {
          tab.initializeFrom(configuration.getOriginal());
        }
        tab.initializeFrom(configuration);
        tab.setLaunchConfigurationDialog(dialog);
      }
    }
  }

  protected void applyArgumentsTab(ILaunchConfigurationWorkingCopy config) {
    ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
    if (dialog == null) {
      return;
    }
    ILaunchConfigurationTab[] tabs = dialog.getTabs();
    if (tabs == null) {
      return;
    }
    for (ILaunchConfigurationTab tab : tabs) {
      if (tab instanceof JavaArgumentsTab) {
        tab.performApply(config);
      }
    }
  }
  
  public void performApply(ILaunchConfigurationWorkingCopy config) {
    log.debug("performApply, wc: {}", config);
    
    // Skipping here means a write triggered from handleApplyPressed neither stores the checkbox
    // values nor refreshes the other tabs.
    if (shouldApplyChanges()) {
      applyChanges(config);
      
      if (!argsApplied) {
        // only override it once
        argsApplied = true;
        refreshArgumentsTab(config);
      }
    }
  }
  
  private boolean shouldApplyChanges() {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // Scans at most the top 10 frames of the current stack, counting the getStackTrace and
    // shouldApplyChanges frames themselves. A handleApplyPressed frame deeper than that is not
    // seen.
    for (int i = 0; i < Math.min(10, stack.length); ++i) {
      StackTraceElement ste = stack[i];
      if ("handleApplyPressed".equals(ste.getMethodName())) {
        return false;
      }
    }
    return true;
  }

  private void applyChanges(ILaunchConfigurationWorkingCopy config) {
    try {
      initAdaptor(config);
      if (adaptor != null) {
        // Copies the checkbox states into the configuration. A CoreException is only logged,
        // leaving the configuration partly or wholly unchanged.
        adaptor.setJRebelEnabled(config, fLaunchRebelButton.getSelection());
        adaptor.setXRebelEnabled(config, fLaunchXRebelButton.getSelection());
      }
    }
    catch (CoreException e) {
      log.error(e);
    }
  }
  
  protected void rebelCheckboxChanged() {
    // Re-arms the one-time refresh of the other tabs for the next performApply, then marks the tab
    // dirty so the dialog offers Apply.
    argsApplied = false;
    
    updateLaunchConfigurationDialog();
    setDirty(true);
  }
}
