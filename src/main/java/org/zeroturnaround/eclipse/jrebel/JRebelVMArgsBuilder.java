/*
 * Builds one JVM argument string for a JRebel launch by appending to a single buffer, which build
 * or toString returns. The noQuotes and windowsShortNames switches take effect when a path is
 * appended, not at build time, so call them before any method that adds a path. Most appenders add
 * their own leading space. javaagent and the two boot classpath methods do not, so callers put
 * space() between them and the argument before.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;

import org.zeroturnaround.eclipse.jrebel.config.Option;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.http.HttpNotifications;
import org.zeroturnaround.eclipse.launch.JVMParams;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.eclipse.launch.ShortFilenameUtil;
import org.zeroturnaround.util.xml.changes.ParameterDto;

public class JRebelVMArgsBuilder {

  /**
   * Only ever grows and is never cleared, so each builder yields one argument string.
   */
  private final StringBuilder args = new StringBuilder();
  private final JRebel jrebel;

  private boolean useWindowsShortNames = false;
  /**
   * Quoting is on by default, but when short names are enabled quotePath uses them and does not
   * add quotes.
   */
  private boolean useQuotes = true;

  public JRebelVMArgsBuilder(JRebel jrebel) {
    this.jrebel = jrebel;
  }

  public String build() {
    return args.toString();
  }

  public JRebelVMArgsBuilder noQuotes() {
    useQuotes = false;
    return this;
  }

  public JRebelVMArgsBuilder windowsShortNames() {
    this.useWindowsShortNames = true;
    return this;
  }

  public JRebelVMArgsBuilder space() {
    args.append(" ");
    return this;
  }

  public JRebelVMArgsBuilder javaagent() {
    args.append("-javaagent:" + quotePath(jrebel.getJarPath()));
    return this;
  }

  public JRebelVMArgsBuilder bootClasspath(String bootstrapJarPath) {
    // Joins the bootstrap jar and the agent jar with the platform path separator, a semicolon on
    // Windows and a colon elsewhere, with the bootstrap jar first.
    args.append(new ParameterDto("-Xbootclasspath/p",
        quotePath(bootstrapJarPath) + File.pathSeparator + quotePath(jrebel.getJarPath()), ":"));
    return this;
  }

  public JRebelVMArgsBuilder bootClasspathWithoutAgentJar(String bootstrapJarPath) {
    args.append(new ParameterDto("-Xbootclasspath/p", quotePath(bootstrapJarPath), ":"));
    return this;
  }

  public JRebelVMArgsBuilder optNoverify() {
    // Adds -noverify only when the JRebel instance reports the agent needs it; noverify() adds it
    // every time.
    if (jrebel.needsNoVerifyWithJavaagent()) {
      noverify();
    }
    return this;
  }

  public JRebelVMArgsBuilder noverify() {
    args.append(" ").append("-noverify");
    return this;
  }

  public JRebelVMArgsBuilder shareClassesNone() {
    args.append(" ").append(JVMParams.SHARE_CLASSES_PARAMETER);
    return this;
  }

  public JRebelVMArgsBuilder rebelWorkspacePath() {
    args.append(" ").append("-Drebel.workspace.path").append("=");
    args.append(quotePath(EclipseUtil.getWorkspaceRoot().getPath()));
    return this;
  }

  public JRebelVMArgsBuilder rebelMetadataPath() {
    args.append(" ").append("-Drebel.metadata.path").append("=");
    args.append(quotePath(new File(jrebel.getMetadataDir()).getAbsolutePath()));
    return this;
  }

  private JRebelVMArgsBuilder fileProperty(String name, File value) {
    // A null file adds nothing, so a missing log or configuration file leaves no empty property
    // behind.
    if (value != null) {
      args.append(" -D").append(name).append("=");
      args.append(quotePath(value.getAbsolutePath()));
    }
    return this;
  }

  public JRebelVMArgsBuilder forceConfig(JRebelConfiguration config) {
    // force the log output to a file
    Option<File> logFileOpt = config.logFile();
    fileProperty(logFileOpt.getName(), config.logFile().getValueOrDefault());
    // redirect to the configuration file, if any.
    fileProperty("rebel.properties", config.getConfigurationFile());
    // redirect notification url.
    args.append(" -Drebel.notification.url=");
    // The URL's quoting depends only on useQuotes, so it is still quoted when short names are on
    // and quoting was not turned off.
    if (useQuotes) {
      args.append("\"" + HttpNotifications.getNotificationUrl() + "\"");
    } else {
      args.append(HttpNotifications.getNotificationUrl());
    }
    return this;
  }

  public JRebelVMArgsBuilder proxySettings(JRebelConfiguration config) {
    if (config.passProxySettings().getValueOrDefault()) {
      try {
        // pass on the proxy settings of this VM
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // Host and port are passed only as a pair, while nonProxyHosts is passed on its own; no
        // value is quoted.
        if (proxyHost != null && proxyPort != null) {
          args.append(" -Dhttp.proxyHost=" + proxyHost);
          args.append(" -Dhttp.proxyPort=" + proxyPort);
        }
        String nonProxyHosts = System.getProperty("http.nonProxyHosts");
        if (nonProxyHosts != null) {
          args.append(" -Dhttp.nonProxyHosts=" + nonProxyHosts);
        }
      } catch (Exception e) {
        // A failure here is logged, and any proxy arguments not yet appended are left out.
        RebelLog.getInstance(JRebelVMArgsBuilder.class).error(e);
      }
    }
    return this;
  }

  private String quotePath(String path) {
    if (useWindowsShortNames) {
      path = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(path);
    } else if (useQuotes) {
      // strip trailing backslashes before quoting
      while (path != null && path.endsWith("\\")) {
        path = path.substring(0, path.length() - 1);
      }
      path = "\"" + path + "\"";
    }
    return path;
  }

  @Override
  public String toString() {
    return args.toString();
  }

}
