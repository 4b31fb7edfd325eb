/*
 * Provides a launch configuration tab with two check boxes, one that turns the JRebel agent on and
 * one that turns on its logging. A subclass decides which ILaunchHelper reads and writes these two
 * flags in the configuration. initializeFrom copies the stored flags into the boxes, and
 * performApply writes the box states back through the helper. setDefaults stores false for both
 * flags. After writing, the tab reloads the Java arguments, classpath and environment tabs of the
 * same dialog from the configuration. The argsApplied field, shared by performApply and the
 * checkbox handlers, limits that reload to once per checkbox change.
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
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.ui.SWTFactory;

public abstract class AbstractRebelTab extends AbstractLaunchConfigurationTab {
  
  private static final RebelLog log = RebelLog.getInstance(AbstractRebelTab.class);  
  
  protected Button fLaunchRebelButton;
  protected Button fEnableLoggingButton;  
  private Group group;
  /**
   * Set to true once the sibling tabs have been reloaded after the last checkbox change. The
   * checkbox handlers clear it, so the next apply reloads them again.
   */
  private boolean argsApplied;
    
  public void createControl(Composite parent) {
    debug(" ====== Creating the rebel tab ==");
    Composite comp = new Composite(parent, SWT.NONE);
    GridLayout topLayout = new GridLayout(1, true);
    comp.setLayout(topLayout);
    comp.setFont(parent.getFont());
    setControl(comp);
    createLaunchRebelComponent(comp);
  }

  /**
   * Create the top portion of the dialog  
   */
  private void createLaunchRebelComponent(Composite parent) {
    debug(" ----- createLaunchRebelComponent");
    // This is an untitled group with one column that fills the available width.
    group = SWTFactory.createGroup(parent, "", 1, 1, GridData.FILL_HORIZONTAL);  
        
    fLaunchRebelButton = createCheckButton(group, Messages.JRebelTab_EnableJRebelAgentButton);
    // The same GridData instance is also given to the logging button further down.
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
    
    fEnableLoggingButton = createCheckButton(group, Messages.JRebelTab_EnableLoggingButton);
    fEnableLoggingButton.setLayoutData(data);
    fEnableLoggingButton.setFont(parent.getFont());
    fEnableLoggingButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        loggingCheckboxChanged();
      }
    });       
    // disable both buttons unless JRebel is configured
    if (!JRebel.isConfigured()) {
      fLaunchRebelButton.setEnabled(false);
      fEnableLoggingButton.setEnabled(false);
    }
  }
  
  @Override
  public String getName() {
    return Messages.JRebelTab_TabName;
  }

  @Override
  public Image getImage() {
    return RebelPlugin.getDefault().getImage();
  }

  /**
   * @see ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
   */
  public void initializeFrom(ILaunchConfiguration configuration) {
    debug("  -- initializeFrom ");
    fLaunchRebelButton.setSelection(isJRebelEnabled(configuration));
    fEnableLoggingButton.setSelection(isLoggingEnabled(configuration));
    // The tab is marked clean after loading, so a freshly opened configuration does not count as
    // changed.
    setDirty(false);
  }
  
  /**
   * A CoreException is logged and treated as "disabled", so the tab can still open when the flag
   * cannot be read.
   */
  private boolean isJRebelEnabled(ILaunchConfiguration config) {
    try {
      return getLaunchHelper().isJRebelEnabled(config);
    } catch (CoreException ce) {
      RebelLog.log(ce);
      return false;
    }
  }
  
  private boolean isLoggingEnabled(ILaunchConfiguration config) {
    try {
      return getLaunchHelper().isLoggingEnabled(config);
    } catch (CoreException ce) {
      RebelLog.log(ce);
      return false;
    }
  } 
  
  /**
   * Both writes and the refresh share one try block, so if the first write throws, the second
   * write and the refresh are skipped.
   */
  public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    try {      
      // Maybe we should enable it automatically when JRebel is configured?
      getLaunchHelper().setJRebelEnabled(config, false);
      getLaunchHelper().setLoggingEnabled(config, false);
      refreshArgumentsTab(config);
    } catch (CoreException ce){
      RebelLog.log(ce);
    }
  } 
  
  // JavaArgumentsTab, JavaClasspathTab hack
  protected void refreshArgumentsTab(ILaunchConfigurationWorkingCopy config) {
    ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
    // The method does nothing when the tab has no dialog or the dialog reports no tabs.
    if (dialog == null) {
      return;
    }
    ILaunchConfigurationTab[] tabs = dialog.getTabs();
    if (tabs == null) {
      return;
    }
    for (int i = 0; i < tabs.length; i++) {
      ILaunchConfigurationTab tab = tabs[i];
      if (tab instanceof JavaArgumentsTab || tab instanceof JavaClasspathTab || tab instanceof EnvironmentTab) {
        // The dialog is detached while the tab reloads, so changes the tab makes during
        // initializeFrom are not reported to it. The dialog is reattached afterwards.
        tab.setLaunchConfigurationDialog(null);
        // initialize both, one for the launch dialog & other for launch manager
        if (config.getOriginal() != null) {
          // The original configuration is loaded first and the working copy second, so the tab
          // ends up showing the working copy's values.
          tab.initializeFrom(config.getOriginal());
        }
        tab.initializeFrom(config);
        tab.setLaunchConfigurationDialog(dialog);
      }
    }
  }
  
  /**
   * This pushes the current content of each JavaArgumentsTab into the configuration; the classpath
   * and environment tabs are not touched here.
   */
  protected void applyArgumentsTab(ILaunchConfigurationWorkingCopy config) {
    ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
    if (dialog == null) {
      return;
    }
    ILaunchConfigurationTab[] tabs = dialog.getTabs();
    if (tabs == null) {
      return;
    }
    for (int i = 0; i < tabs.length; i++) {
      ILaunchConfigurationTab tab = tabs[i];
      if (tab instanceof JavaArgumentsTab) {
        tab.performApply(config);
      }
    }
  }

  /**
   * Method called by mechanism external to the dialog when there is to be
   * a save. 
   * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
   */
  public void performApply(ILaunchConfigurationWorkingCopy config) {
    // When the call comes from the Apply button handler, nothing is written and argsApplied keeps
    // its value.
    if (shouldApplyChanges()) {
      applyChanges(config);      
      // Example: toggling a box clears argsApplied. The first performApply then writes the flags,
      // reloads the sibling tabs and sets argsApplied. Later calls only write the flags until the
      // next toggle.
      if (!argsApplied) {
        argsApplied = true;
        refreshArgumentsTab(config);
      }
    }
  }
  
  // skip applying when called from the dialog's Apply button handler
  private boolean shouldApplyChanges() {
    // Only the top ten frames of the current stack are checked. If handleApplyPressed sits deeper
    // than that, it is not found and the changes are applied.
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    for(int i = 0; i < Math.min(10, stack.length); i++) {
      StackTraceElement ste = stack[i];
      if("handleApplyPressed".equals(ste.getMethodName())) {
        return false;
      }
    }
    return true;
  }

  private void applyChanges(ILaunchConfigurationWorkingCopy config) {
    try {
      // Both flags are written from the boxes' current states, whichever box actually changed.
      getLaunchHelper().setJRebelEnabled(config, fLaunchRebelButton.getSelection());
      getLaunchHelper().setLoggingEnabled(config, fEnableLoggingButton.getSelection());
    } catch (CoreException ce) {
      RebelLog.log(ce);
    }
  }

  protected void rebelCheckboxChanged() {
    // Clearing the flag makes the next performApply reload the sibling tabs. The dialog is then
    // asked to update and the tab is marked changed.
    argsApplied = false;
    updateLaunchConfigurationDialog();
    setDirty(true);        
  }
  
  protected void loggingCheckboxChanged() {
    argsApplied = false;
    updateLaunchConfigurationDialog();
    setDirty(true);    
  }
  
  protected void info(String msg) {
    log.info(msg);
  }

  protected void debug(String msg) {
    log.debug(msg);
  }
  
  /**
   * The helper is fetched on every read and write of the two flags, so subclasses return a single
   * instance that they create once.
   */
  protected abstract ILaunchHelper getLaunchHelper();  
}
