/*
 * Adapts an Eclipse VM install to the AbstractJavaVM contract by resolving a java executable path
 * once, in the constructor. JVM queries are delegated to a JavaVM that JVMHelper looks up from
 * that path.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IVMInstall;
import org.zeroturnaround.common.jvm.AbstractJavaVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

public class VMInstallAdapter extends AbstractJavaVM {

  private static final Log log = Log.getInstance(VMInstallAdapter.class);
  private final String pathToJava;

  public final IVMInstall vmInstall;

  public VMInstallAdapter(IVMInstall vmInstall) throws CoreException {
    log.info("VMInstallAdapter(IVMInstall vmInstall) vmInstall=["
        + (vmInstall == null ? "null" : vmInstall.getInstallLocation()) + "]");
    this.vmInstall = vmInstall;
    // A null install falls back to the default java, so pathToJava is non-null once the
    // constructor returns.
    this.pathToJava = vmInstall != null ? JVMHelper.getPathToJava(vmInstall) : JVMHelper.getPathToDefaultJava();
    if (pathToJava == null) {
      throw new CoreException(
          RebelPlugin.newErrorStatus("Couldn't find path to java executable to generate bootstrap.jar", null));
    }
  }

  public String pathToJavaExe() {
    return pathToJava;
  }

  public long lastModified() {
    // Returns 0 whatever the install.
    return 0;
  }

  @Override
  public Map<String, String> getVersionProperties() {
    return getJavaExeJvm().getVersionProperties();
  }

  private JavaVM getJavaExeJvm() {
    // Looked up from the stored path on every call rather than kept in a field.
    return JVMHelper.getJavaExeJVM(pathToJava);
  }

  @Override
  public void cacheJvmProperties() {
    getJavaExeJvm().cacheJvmProperties();
  }
}
