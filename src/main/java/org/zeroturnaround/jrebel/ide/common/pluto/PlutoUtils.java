package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Loading and expanding the startup instructions templates.
 */
public class PlutoUtils {

  private static final Log log = Log.getInstance(PlutoUtils.class);

  /** JVM and target environment the command line instructions open with; the OS is the local one. */
  public static final String[] DEFAULT_SELECTION_LOCAL = { "64-bit JVM", "Java application" };
  /** JVM, target environment and OS the remote server instructions open with. */
  public static final String[] DEFAULT_SELECTION_REMOTE = { "64-bit JVM", "Java application", "Linux" };

  /** Turns on remote server support in the agent. */
  private static final String REMOTING_ARG = "-Drebel.remoting_plugin=true";

  /** "[[dir:path]]", path already macro-expanded. */
  private static final Pattern PROC_SECTION = Pattern.compile("\\[\\[dir:(.*?)\\]\\]");

  /**
   * The template of that name beside this class, or "" (and an error in the log) when it can't be
   * read.
   */
  public static String readResource(String name) {
    try (InputStream in = PlutoUtils.class.getResourceAsStream(name)) {
      if (in == null) {
        throw new IllegalStateException("Resource not found");
      }
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (Exception e) {
      log.error("Failed to read startup instructions {}: {}", name, e);
      return "";
    }
  }

  /**
   * The local OS as the templates name it: "Windows", "macOS" or "Linux".
   */
  public static String getOSName() {
    return EnvironmentUtil.isWindows() ? "Windows" : EnvironmentUtil.isMac() ? "macOS" : "Linux";
  }

  public static Properties createPropertiesCli(File agentJar) {
    Properties props = new Properties();
    props.setProperty(PlutoMacro.AGENT_PATH.getName(), agentJar.getAbsolutePath());
    props.setProperty(PlutoMacro.AGENT_ARGS.getName(), javaagentArg(agentJar.getAbsolutePath()));
    return props;
  }

  /**
   * The agent at its default place on the remote OS, loaded with remote server support on.
   */
  public static Properties createPropertiesRemote(String osName) {
    Properties props = new Properties();
    String path = defaultAgentPath(osName);
    props.setProperty(PlutoMacro.AGENT_PATH.getName(), path);
    props.setProperty(PlutoMacro.AGENT_ARGS.getName(), javaagentArg(path) + " " + REMOTING_ARG);
    return props;
  }

  /**
   * Expands the proc sections of the text: "[[dir:path]]" gives the folder of path (either
   * separator), e.g. "[[dir:/opt/agent/agent.jar]]" gives "/opt/agent".
   */
  public static String processProcSections(String text) {
    Matcher m = PROC_SECTION.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = m.group(1);
      int i = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
      m.appendReplacement(sb, Matcher.quoteReplacement(i > 0 ? value.substring(0, i) : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static String defaultAgentPath(String osName) {
    return "Windows".equalsIgnoreCase(osName) ? "C:\\agent\\agent.jar" : "/opt/agent/agent.jar";
  }

  /**
   * "-javaagent:path", in double quotes when the path holds whitespace.
   */
  static String javaagentArg(String path) {
    String arg = "-javaagent:" + path;
    return arg.matches(".*\\s.*") ? '"' + arg + '"' : arg;
  }
}
