/*
 * Maps Eclipse JRE installs to JavaVM descriptions and back, and shortens JRE container paths.
 * getJavaVM replaces a null install with the workspace default and builds a JavaVM from the
 * install location. It then records the pair in a static cache that is guarded by synchronizing on
 * the map, so getVMInstall can later find the install again. It finds it only while both objects
 * are still reachable.
 */
package org.zeroturnaround.eclipse.launching.support;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JVMHelper extends org.zeroturnaround.eclipse.launch.JVMHelper {
  private static final Log log = Log.getInstance(JVMHelper.class);

  /**
   * Standard-type container paths are this prefix followed by the VM name.
   */
  public static final String STANDARD_VM_PREFIX = JavaRuntime.JRE_CONTAINER + "/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/";

  /**
   * For example, STANDARD_VM_PREFIX + "jdk17" returns "jdk17". A path equal to the bare prefix, or
   * of another VM type, comes back unchanged. A null or empty path with a null install comes back
   * as given.
   */
  public static String getJREContainerPathAbbreviated(String jrePath, IVMInstall vmInstall) throws CoreException {
    if ( (jrePath == null || jrePath.length() == 0) && vmInstall != null) {
      // no previous attribute
      jrePath = getJREContainerPath(vmInstall);
    }
    if (jrePath != null && jrePath.startsWith(STANDARD_VM_PREFIX) && jrePath.length() > STANDARD_VM_PREFIX.length()) {
      // abbreviate VM name
      jrePath = jrePath.substring(STANDARD_VM_PREFIX.length());
    }
    return jrePath;
  }

  private static String getJREContainerPath(IVMInstall vm) {
    return JavaRuntime.JRE_CONTAINER + "/" + vm.getVMInstallType().getId() + "/" + vm.getName();
  }

  public static boolean isDefault(IVMInstall vm) {
    return JavaRuntime.getDefaultVMInstall().equals(vm);
  }

  /**
   * Keys are held weakly and values through WeakReference, so an entry disappears once its JavaVM
   * is unreachable, and its install can be cleared even sooner.
   */
  private static Map<JavaVM, WeakReference<IVMInstall>> jvmCache = new WeakHashMap<JavaVM, WeakReference<IVMInstall>>();

  /** The runtime of the given java executable. */
  public static JavaVM getJavaExeJVM(String pathToJava) {
    return JavaVM.getJavaExeJVM(pathToJava);
  }

  public static JavaVM getJavaVM(IVMInstall vmInstall) throws CoreException {
    log.info("getJavaVM(IVMInstall vmInstall) vmInstall=[" + (vmInstall == null ? "null" : vmInstall.getInstallLocation()) + "]");
    vmInstall = vmInstall != null ? vmInstall : JavaRuntime.getDefaultVMInstall();
    JavaVM jvm = JavaVM.getJavaJVM(vmInstall.getInstallLocation());
    synchronized(jvmCache) {
      jvmCache.put(jvm, new WeakReference<IVMInstall>(vmInstall));
    }
    return jvm;
  }

  /**
   * Returns null when getJavaVM never recorded this JavaVM or when the install has since been
   * collected.
   */
  public static IVMInstall getVMInstall(JavaVM jvm) {
    synchronized(jvmCache) {
      WeakReference<IVMInstall> ref = jvmCache.get(jvm);
      return ref != null ? ref.get() : null;
    }
  }
}
