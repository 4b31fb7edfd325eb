package org.zeroturnaround.jrebel.client.args;

import java.io.File;
import java.util.Map;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.XRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * The arguments that launch an application with the agents: which to add and which to take away.
 */
public class LaunchingArgs {

  public interface JRebelProvider {
    JRebel getJRebel();
  }

  public interface XRebelProvider {
    XRebel getXRebel();
  }

  /** Project id to module root directory, for the projects the launched application serves. */
  public interface DefaultProjectPathsProvider {
    Map<String, File> getProjects();
  }

  private final JRebelProvider jrebelProvider;
  private final XRebelProvider xrebelProvider;
  private final DefaultProjectPathsProvider projectPathsProvider;

  public LaunchingArgs(JRebelProvider jrebelProvider) {
    this(jrebelProvider, null, null);
  }

  public LaunchingArgs(JRebelProvider jrebelProvider, DefaultProjectPathsProvider projectPathsProvider) {
    this(jrebelProvider, null, projectPathsProvider);
  }

  /** A null provider leaves its agent out. */
  public LaunchingArgs(JRebelProvider jrebelProvider, XRebelProvider xrebelProvider, DefaultProjectPathsProvider projectPathsProvider) {
    this.jrebelProvider = jrebelProvider;
    this.xrebelProvider = xrebelProvider;
    this.projectPathsProvider = projectPathsProvider;
  }

  /**
   * -javaagent:<agent jar>, for an embedded agent -Drebel.metadata.path=<its metadata dir>, and
   * -noverify when the agent wants it and vm is older than Java 13 (which deprecated it); then
   * -javaagent:<second agent jar>. Reading vm's version runs it once, as a sub task of monitor.
   */
  public ArgChanges getInstallationArgs(final JavaVM vm, ProgressMonitor monitor) throws Exception {
    ArgChanges changes = new ArgChanges();
    if (jrebelProvider != null) {
      JRebel jrebel = jrebelProvider.getJRebel();
      changes.add(jrebel.getJavaagentArg());
      if (jrebel.isEmbedded()) {
        changes.add(Arg.propertyWithPath("rebel.metadata.path", new File(jrebel.getMetadataDir())));
      }
      if (jrebel.needsNoVerifyWithJavaagent() && vm != null) {
        String spec = monitor.syncExecLongRunningSubTask("Reading the Java version", p -> vm.getVersionProperties().get("java.specification.version"));
        if (spec != null && (spec.startsWith("1.") || Integer.parseInt(spec.split("\\.")[0]) < 13)) {
          changes.add(Arg.simple("-noverify"));
        }
      }
    }
    if (xrebelProvider != null) {
      changes.add(Arg.tripleWithPath("-javaagent", ":", xrebelProvider.getXRebel().getJarFile()));
    }
    return changes;
  }

  /** Removes what getInstallationArgs adds for the first agent, whatever its jar's directory. */
  public ArgChanges getUndoInstallationArgs() {
    ArgChanges changes = new ArgChanges();
    if (jrebelProvider != null) {
      changes.remove(jrebelProvider.getJRebel().getJavaagentArg());
    }
    changes.remove(Arg.property("rebel.metadata.path", ""));
    changes.remove(Arg.simple("-noverify"));
    return changes;
  }

  /** The proxy of this VM (http.proxyHost with http.proxyPort, and http.nonProxyHosts), where set. */
  public ArgChanges getEnvironmentArgs() {
    ArgChanges changes = new ArgChanges();
    String host = System.getProperty("http.proxyHost");
    String port = System.getProperty("http.proxyPort");
    if (host != null && port != null) {
      changes.add(Arg.property("http.proxyHost", host));
      changes.add(Arg.property("http.proxyPort", port));
    }
    String nonProxyHosts = System.getProperty("http.nonProxyHosts");
    if (nonProxyHosts != null) {
      changes.add(Arg.property("http.nonProxyHosts", nonProxyHosts));
    }
    return changes;
  }

  /** -Drebel.project.<id>.path=<module root> for each project. */
  public ArgChanges getRebelProjectPathArgs() {
    ArgChanges changes = new ArgChanges();
    if (projectPathsProvider != null) {
      for (Map.Entry<String, File> project : projectPathsProvider.getProjects().entrySet()) {
        changes.add(Arg.propertyWithPath("rebel.project." + project.getKey() + ".path", project.getValue()));
      }
    }
    return changes;
  }
}
