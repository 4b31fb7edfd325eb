package org.zeroturnaround.jrebel.ide.common.pluto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Startup instructions: the templates expanded for a chosen JVM, environment and OS. */
class StartupInstructionsTest {

  private static final PlutoInfoContainer CLI = new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt"));
  private static final PlutoInfoContainer REMOTE = new PlutoInfoContainer(PlutoUtils.readResource("manual_remote.txt"));

  /** The steps of the record as the panel shows them: macros replaced, then proc sections expanded. */
  private static String render(PlutoInfoContainer container, Properties props, String... path) {
    PlutoInfoContainer.Record record = container.findForPath(path);
    assertNotNull(record, Arrays.toString(path));
    StringBuilder sb = new StringBuilder();
    int index = 0;
    for (PlutoInfoContainer.Record step : record.getRecords()) {
      sb.append(++index).append(". ").append(expand(step.getName(), props)).append('\n');
      for (StepParser.Result item : step.getItems()) {
        sb.append(item.getType()).append(": ").append(expand(item.getText(), props)).append('\n');
      }
    }
    return sb.toString();
  }

  private static String expand(String text, Properties props) {
    for (String key : props.stringPropertyNames()) {
      text = text.replace("${{" + key + "}}", props.getProperty(key));
    }
    return PlutoUtils.processProcSections(text);
  }

  @Test
  void commandLineInstructionsKeepAnAgentPathWithSpacesInOneArgument() {
    String jar = new File("/opt/my tools/jrebel.jar").getAbsolutePath();
    Properties props = PlutoUtils.createPropertiesCli(new File(jar));
    String quoted = "\"-javaagent:" + jar + "\"";

    for (String os : new String[] { "Windows", "Linux", "macOS" }) {
      String app = render(CLI, props, "64-bit JVM", "Java application", os);
      assertTrue(app.contains("CODE: java " + quoted + " -jar myapp.jar\n"), app);
      assertTrue(app.startsWith("1. Add the agent argument"), app);
      assertTrue(app.contains("\n2. Start the application."), app);
    }
    assertEquals(render(CLI, props, "64-bit JVM", "Java application", "Linux"),
        render(CLI, props, "32-bit JVM", "Java application", "macOS"));

    String windows = render(CLI, props, "64-bit JVM", "Server startup script", "Windows");
    assertTrue(windows.contains("CODE: set JAVA_OPTS=" + quoted + " %JAVA_OPTS%\n"), windows);
    String linux = render(CLI, props, "64-bit JVM", "Server startup script", "Linux");
    assertTrue(linux.contains("CODE: export JAVA_OPTS=\"-javaagent:" + jar + " $JAVA_OPTS\"\n"), linux);
    assertFalse(windows.contains("${{") || linux.contains("${{"));

    assertNull(CLI.findForPath(new String[] { "64-bit JVM", "Java application", "Solaris" }));
    assertEquals(Arrays.asList("64-bit JVM", "32-bit JVM"), CLI.extractUniqueNames(CLI.getRoot(), 1));
    assertEquals(Arrays.asList("Java application", "Server startup script"), CLI.extractUniqueNames(CLI.getRoot(), 2));
    assertEquals(Arrays.asList("Windows", "Linux", "macOS"), CLI.extractUniqueNames(CLI.getRoot(), 3));
    assertTrue(CLI.getRoot().isFake());
  }

  @Test
  void remoteInstructionsLoadTheAgentWithRemoteServerSupport() {
    Properties linuxProps = PlutoUtils.createPropertiesRemote("Linux");
    String linux = render(REMOTE, linuxProps, "64-bit JVM", "Java application", "Linux");
    assertTrue(linux.contains("into the folder /opt/agent:\nCODE: mkdir -p /opt/agent\n"), linux);
    assertTrue(linux.contains("CODE: java -javaagent:/opt/agent/agent.jar -Drebel.remoting_plugin=true -jar myapp.jar\n"), linux);
    assertFalse(linux.contains("[[") || linux.contains("${{"), linux);

    String windows = render(REMOTE, PlutoUtils.createPropertiesRemote("Windows"), "32-bit JVM", "Server startup script", "Windows");
    assertTrue(windows.contains("CODE: set JAVA_OPTS=-javaagent:C:\\agent\\agent.jar -Drebel.remoting_plugin=true %JAVA_OPTS%\n"), windows);

    // Macros a panel leaves out get the defaults of the chosen OS.
    assertEquals("C:\\agent\\agent.jar", PlutoMacro.AGENT_PATH.getDefault("Windows", "64-bit JVM"));
    assertEquals("-javaagent:/opt/agent/agent.jar", PlutoMacro.AGENT_ARGS.getDefault("macOS", "64-bit JVM"));
  }

  @Test
  void procSectionsGiveTheFolderOfAPath() {
    assertEquals("cd C:\\a b && ls /x$y", PlutoUtils.processProcSections("cd [[dir:C:\\a b\\agent.jar]] && ls [[dir:/x$y/z.jar]]"));
    assertEquals("agent.jar", PlutoUtils.processProcSections("[[dir:agent.jar]]"));
    assertEquals("no sections", PlutoUtils.processProcSections("no sections"));
  }
}
