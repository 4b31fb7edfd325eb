package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.eclipse.jrebel.JRebelCoreInterface;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.eclipse.launch.JVMHelper;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

/**
 * The agent: its jar, the version the jar names and the command line that runs it.
 */
public abstract class JRebel {

  /** The first agent version with single license validation, license server 2 and statistics. */
  private static final Version CLI_FEATURES_VERSION = new Version(5, 1, 2);

  private final File jarFile;

  protected JRebel(File jarFile) {
    this.jarFile = jarFile;
  }

  public File getJarFile() {
    return jarFile;
  }

  public String getJarPath() {
    return jarFile.getAbsolutePath();
  }

  public JRebelJar getJRebelJar() {
    return new JRebelJar(jarFile);
  }

  public Version getVersion() {
    return getJRebelJar().getVersion();
  }

  public String getVersionString() {
    return getVersion().toString();
  }

  public boolean isEmbedded() {
    return false;
  }

  /** The settings directory in the user's home: ~/.jrebel. */
  public static File getUserHomeDir() {
    return JRebelConfiguration.getConfigurationDirectory();
  }

  /**
   * Where the agent keeps its own files: beside its jar, or for an embedded agent (whose jar lies
   * in the IDE installation) in the "metadata" directory of getUserHomeDir().
   */
  public String getMetadataDir() {
    return isEmbedded() ? new File(getUserHomeDir(), "metadata").getAbsolutePath() : jarFile.getAbsoluteFile().getParent();
  }

  /** The statistics file the agent writes. */
  public File getStatsFile() {
    return new File(getUserHomeDir(), "rebel.stats");
  }

  /** Runs the agent jar with the workspace default java. */
  public JRebelCoreInterface getCoreInterface() {
    return getCoreInterface(JVMHelper.getPathToDefaultJava());
  }

  public JRebelCoreInterface getCoreInterface(String pathToJava) {
    return new JRebelCoreInterface(pathToJava, getJarPath());
  }

  public boolean supportsSingleLicenseValidation() {
    return !getVersion().isBefore(CLI_FEATURES_VERSION);
  }

  public boolean supportsLicenseServer2() {
    return !getVersion().isBefore(CLI_FEATURES_VERSION);
  }

  public boolean hasStatisticsOption() {
    return !getVersion().isBefore(CLI_FEATURES_VERSION);
  }

  public boolean needsNoVerifyWithJavaagent() {
    return true;
  }

  /** -javaagent with this agent's jar, matching any path that ends in the jar's name. */
  public ArgTriple<String> getJavaagentArg() {
    return Arg.tripleWithPath("-javaagent", ":", jarFile).withValuesMatching(".*" + java.util.regex.Pattern.quote(jarFile.getName()));
  }

  public boolean isEnabledIn(IArgStore argStore) {
    return argStore.contains(getJavaagentArg());
  }

  public String getJVMArgsUnquotedJavaagentOnly() {
    return "-javaagent:" + getJarPath();
  }

  public String getJVMArgsNoVerifyOnly() {
    return "-noverify";
  }

  public String getJVMArgsUnquotedConfigOnly() {
    return RebelArgs.configFile(JRebelConfiguration.getDefault()).asString(ArgFormatter.ID);
  }

  public String getJVMArgsUnquotedWorkspacePathOnly() {
    return RebelArgs.rebelWorkspacePath(EclipseUtil.getWorkspaceRoot()).asString(ArgFormatter.ID);
  }

  /** ${jrebel_args} resolves with the default VM, so any other VM must be named. */
  public boolean needsNonDefaultVMArgs(IVMInstall vmInstall) {
    return vmInstall != null && !vmInstall.equals(JavaRuntime.getDefaultVMInstall());
  }

  public String getJVMArgsUnquotedMetadataPathOnly() {
    return Arg.property("rebel.metadata.path", getMetadataDir()).asString(ArgFormatter.ID);
  }
}
