package org.zeroturnaround.eclipse.launch;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Helpers for determining the JRE of a launch configuration and its Java executable.
 */
public class JVMHelper {

  /**
   * Container path prefix of the standard VM type. It is cut off so only the VM name remains, e.g.
   * prefix + "jdk8" gives "jdk8".
   */
  public static final String STANDARD_VM_PREFIX = JavaRuntime.JRE_CONTAINER + "/" + "org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType" + "/";

  /**
   * Uses the configured JRE container path, else one built from the computed VM install. Gives
   * null if neither is known.
   */
  public static String getJREContainerPathAbbreviated(ILaunchConfiguration launchConfig) throws CoreException {
    String jrePath = (String) launchConfig.getAttributes().get(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH);
    if (jrePath == null || jrePath.length() == 0) {
      IVMInstall vmInstall = JavaRuntime.computeVMInstall(launchConfig);
      if (vmInstall != null)
        jrePath = getJREContainerPathAbbreviated(vmInstall);
    }
    // The length check keeps a path equal to the bare prefix whole, so the result is never an
    // empty name.
    if (jrePath != null && jrePath.startsWith(STANDARD_VM_PREFIX) && jrePath.length() > STANDARD_VM_PREFIX.length()) {
      jrePath = jrePath.substring(STANDARD_VM_PREFIX.length());
    }
    return jrePath;
  }

  private static String getJREContainerPathAbbreviated(IVMInstall vm) {
    // For a standard VM install this has the form STANDARD_VM_PREFIX + name, so the caller
    // shortens it to the name.
    return JavaRuntime.JRE_CONTAINER + "/" + vm.getVMInstallType().getId() + "/" + (vm.getName());
  }

  /** Returns the absolute path to the default Java Runtime executable or null if cannot be determined. */
  public static String getPathToDefaultJava() {
    return getPathToJava(JavaRuntime.getDefaultVMInstall());
  }

  /**  Returns the absolute path to the Java Runtime executable of the vmInstall or null if cannot be determined. */
  public static String getPathToJava(IVMInstall vm) {
    // Only IVMInstall2 installs are searched; other installs and null give null.
    if (vm instanceof IVMInstall2) {
      File installLocation = vm.getInstallLocation();
      return getPathToJava(installLocation);
    }
    return null;
  }

  /** Returns the absolute path to the Java Runtime executable from the installLocation
   *  or null if cannot be determined. */
  public static String getPathToJava(File installLocation) {
    String result = null;
    if (installLocation != null) {
      File javaExe = findJavaExecutable(installLocation);
      if (javaExe != null) {
        result = javaExe.getAbsolutePath();
      }
    }
    return result;
  }

  /**
   * Search order: each file name is tried in every location before the next name. So
   * "jre/bin/java" beats "bin/java", and any java beats j9.
   */
  private static final String[] candidateJavaFiles = { "java", "java.exe", "j9", "j9.exe" }; //$NON-NLS-1$
  private static final String[] candidateJavaLocations = { "jre" + File.separatorChar + "bin" + File.separatorChar, "bin" + File.separatorChar  }; //$NON-NLS-1$

  /**
   * Finds a Java executable in the VM install, looking in the "jre/bin" and "bin" directories.
   * Returns the file if found, or null, if not found
   */
  private static File findJavaExecutable(File vmInstallLocation) {

    // Try each candidate path
    for (int i = 0; i < candidateJavaFiles.length; i++) {
      for (int j = 0; j < candidateJavaLocations.length; j++) {
        File javaFile = new File(vmInstallLocation, candidateJavaLocations[j] + candidateJavaFiles[i]);
        // isFile skips directories and missing paths.
        if (javaFile.isFile())
          return javaFile;
      }
    }
    return null;
  }
}
