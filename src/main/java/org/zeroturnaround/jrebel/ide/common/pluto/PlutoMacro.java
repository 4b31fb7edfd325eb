package org.zeroturnaround.jrebel.ide.common.pluto;

/**
 * Placeholders a startup instructions template writes as "${{name}}". The panel fills each one
 * its customer leaves out with the default for the chosen OS and JVM.
 */
public enum PlutoMacro {
  /** Location of the agent jar. */
  AGENT_PATH("AGENT_PATH"),
  /** JVM arguments that load the agent. */
  AGENT_ARGS("AGENT_ARGS");

  private final String name;

  PlutoMacro(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * A place for the agent on a machine of that OS; the JVM bitness does not change the agent jar.
   */
  public String getDefault(String osName, String jdkName) {
    String path = PlutoUtils.defaultAgentPath(osName);
    return this == AGENT_PATH ? path : PlutoUtils.javaagentArg(path);
  }
}
