/*
 * Builds the opaque ${...} launch-variable reference that stands in a launch for JRebel or XRebel
 * agent arguments. It also holds the regexes that recognise such references in argument strings.
 * The two public builders differ only in the variable names they pass to the shared private
 * helper.
 */
package org.zeroturnaround.eclipse.jrebel.args;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IVMInstall;
import org.zeroturnaround.common.args.ArgOpaque;
import org.zeroturnaround.common.args.ArgRegex;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;

public class DynamicRebelArgs {

  /**
   * The ANY patterns accept optional .unquoted and .padded suffixes, in that order, and an
   * optional ':' payload captured lazily as group 1, then any trailing text. The UNQUOTED and
   * PADDED patterns match only their one form, with nothing after the closing brace.
   */
  public static final ArgRegex ANY_REBEL_ARGS = new ArgRegex(
      "\\$\\{jrebel_args(?:\\.unquoted)?(?:\\.padded)?(?:\\:(.*?))?\\}.*");
  public static final ArgRegex UNQUOTED_REBEL_ARGS = new ArgRegex(
      "\\$\\{jrebel_args\\.unquoted(?:\\:(.*?))?\\}");
  public static final ArgRegex PADDED_REBEL_ARGS = new ArgRegex(
      "\\$\\{jrebel_args\\.padded(?:\\:(.*?))?\\}");
  
  public static final ArgRegex ANY_XREBEL_ARGS = new ArgRegex(
	      "\\$\\{jrebel_xr_args(?:\\.unquoted)?(?:\\.padded)?(?:\\:(.*?))?\\}.*");
  public static final ArgRegex UNQUOTED_XREBEL_ARGS = new ArgRegex(
      "\\$\\{jrebel_xr_args\\.unquoted(?:\\:(.*?))?\\}");
  public static final ArgRegex PADDED_XREBEL_ARGS = new ArgRegex(
      "\\$\\{jrebel_xr_args\\.padded(?:\\:(.*?))?\\}");

  public static ArgOpaque dynamicJRebelArgs(JavaVM jvm, String jrePath, boolean useUnQuotedPaths, boolean usePaddedArgs) throws CoreException {
      return dynamicRebelArgs(jvm, jrePath, useUnQuotedPaths, usePaddedArgs, 
							  "jrebel_args", 
							  "jrebel_args.padded", 
							  "jrebel_args.unquoted");
  }
  
  public static ArgOpaque dynamicXRebelArgs(JavaVM jvm, String jrePath, boolean useUnQuotedPaths, boolean usePaddedArgs) throws CoreException {
	  return dynamicRebelArgs(jvm, jrePath, useUnQuotedPaths, usePaddedArgs, 
			                  "jrebel_xr_args", 
			                  "jrebel_xr_args.padded", 
			                  "jrebel_xr_args.unquoted");
  }
  
  
  private static ArgOpaque dynamicRebelArgs(JavaVM jvm, String jrePath, boolean useUnQuotedPaths, boolean usePaddedArgs,
		                                    String argsName, String paddedArgsName, String unquotedArgsName) 
		                                    throws CoreException {
	
    String variableName;
    // When both flags are set, padded takes precedence over unquoted.
    if (usePaddedArgs) {
      variableName = paddedArgsName;
    } else if (useUnQuotedPaths) {
      variableName = unquotedArgsName;
    } else {
      variableName = argsName;
    }

    // A payload is added only for a non-default VM install with an abbreviated JRE path, or, when
    // no install is found, a known java home. Otherwise, including for the default VM, the bare
    // variable is returned. For example, with no install, java home /jdk and only the unquoted
    // flag set, the result is ${jrebel_args.unquoted:JAVA_HOME=/jdk}.
    IVMInstall vmInstall = JVMHelper.getVMInstall(jvm);
    if (vmInstall != null) {
      if (!JVMHelper.isDefault(vmInstall)) {
        String abbreviatedJrePath = JVMHelper.getJREContainerPathAbbreviated(jrePath, vmInstall);
        if (abbreviatedJrePath != null) {
          return new ArgOpaque("${" + variableName + ":" + abbreviatedJrePath + "}");
        }
      }
    } else if (jvm.getJavaHome() != null) {
      return new ArgOpaque("${" + variableName + ":JAVA_HOME=" + jvm.getJavaHome().getAbsolutePath() + "}");
    }
    return new ArgOpaque("${" + variableName + "}");
  }
  

}
