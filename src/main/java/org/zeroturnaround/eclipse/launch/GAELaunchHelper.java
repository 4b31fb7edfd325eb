/*
 * Enables JRebel by writing literal agent, noverify, workspace path and config arguments into the
 * VM arguments instead of the ${jrebel_args} variable. It also sets a lazy-enable attribute.
 * isJRebelEnabled reports true when either the unquoted javaagent string or that attribute is
 * present.
 */
package org.zeroturnaround.eclipse.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.JRebelVMArgsBuilder;
import org.zeroturnaround.eclipse.launching.support.LaunchUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public class GAELaunchHelper extends VmArgsLaunchHelper {

  @Override
  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    JRebel jrebel = JRebel.getDefault();

    /*
     * org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL marks JRebel as enabled for this launch
     * configuration; it is cleared when JRebel is disabled.
     */
    if (enable) {
      workingCopy.setAttribute("org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL", true);
    } else {
      // A null value removes the attribute, so the false default read in isJRebelEnabled applies
      // again.
      workingCopy.setAttribute("org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL", (String) null);
    }

    if (enable) {
      // The unquoted variants are removed before the builder forms are added, so a configuration
      // that held the unquoted form does not end up with both.
      setParameterEnabled(workingCopy, false, jrebel.getJVMArgsUnquotedJavaagentOnly());
      setParameterEnabled(workingCopy, false, jrebel.getJVMArgsNoVerifyOnly());
      setParameterEnabled(workingCopy, false, jrebel.getJVMArgsUnquotedWorkspacePathOnly());
      setParameterEnabled(workingCopy, false, jrebel.getJVMArgsUnquotedConfigOnly());

      // setParameterEnabled prepends each argument, so the final order is config, workspace path,
      // noverify, javaagent: "C W N J ...". Arguments already present are not added twice.
      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).javaagent().build());
      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).optNoverify().build());
      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).rebelWorkspacePath().build());
      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).forceConfig(JRebelConfiguration.getDefault()).build());
    } else {
      // Disabling removes both the unquoted and the builder-made forms, whichever of them is
      // present.
      setParameterEnabled(workingCopy, enable, jrebel.getJVMArgsUnquotedJavaagentOnly());
      setParameterEnabled(workingCopy, enable, jrebel.getJVMArgsNoVerifyOnly());
      setParameterEnabled(workingCopy, enable, jrebel.getJVMArgsUnquotedWorkspacePathOnly());
      setParameterEnabled(workingCopy, enable, jrebel.getJVMArgsUnquotedConfigOnly());

      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).javaagent().build());
      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).optNoverify().build());
      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).rebelWorkspacePath().build());
      setParameterEnabled(workingCopy, enable, new JRebelVMArgsBuilder(jrebel).forceConfig(JRebelConfiguration.getDefault()).build());
    }
    // metadata path parameters are always removed
    setParameterEnabled(workingCopy, false, new JRebelVMArgsBuilder(JRebel.getGriffinAgent()).rebelMetadataPath().build());
    // The metadata path is removed in both its builder form and its unquoted form, whether
    // enabling or disabling.
    setParameterEnabled(workingCopy, false, JRebel.getGriffinAgent().getJVMArgsUnquotedMetadataPathOnly());

    LaunchUtil.enableRebelClasspath(workingCopy, enable);
  }

  @Override
  public boolean isJRebelEnabled(ILaunchConfiguration config) throws CoreException {
    // Only the unquoted javaagent string is looked for, so a configuration holding just the
    // builder forms counts as enabled through the attribute alone.
    if (isParameterEnabled(config, JRebel.getDefault().getJVMArgsUnquotedJavaagentOnly()) ||
        config.getAttribute("org.zeroturnaround.eclipse.jrebel.LAZY_ENABLE_JREBEL", false)) {
      return true;
    }
    return false;
  }
}
