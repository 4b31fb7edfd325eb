package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.Map;

/**
 * A Java runtime that applications are launched with, known by its java executable.
 */
public interface JavaVM {

  String pathToJavaExe();

  /** The home directory of the runtime: the parent of the bin directory holding the executable. */
  File getJavaHome();

  /** The system properties that the runtime reports, e.g. java.specification.version. */
  Map<String, String> getVersionProperties();

  void cacheJvmProperties();

  static JavaVM getJavaJVM(String javaHome) {
    return getJavaJVM(new File(javaHome));
  }

  /**
   * Looks for bin/java, bin/java.exe, jre/bin/java and jre/bin/java.exe under the home, in that
   * order, and uses bin/java when none exists.
   */
  static JavaVM getJavaJVM(File javaHome) {
    for (String candidate : new String[] { "bin/java", "bin/java.exe", "jre/bin/java", "jre/bin/java.exe" }) {
      File exe = new File(javaHome, candidate);
      if (exe.isFile()) {
        return getJavaExeJVM(exe.getAbsolutePath());
      }
    }
    return getJavaExeJVM(new File(javaHome, "bin/java").getAbsolutePath());
  }

  static JavaVM getJavaExeJVM(String pathToJavaExe) {
    return AbstractJavaVM.forExe(pathToJavaExe);
  }
}
