package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

/**
 * The -D properties the agent reads.
 */
public class RebelArgs {

  /** -Drebel.properties=<the configuration's properties file> */
  public static ArgTriple<String> configFile(JRebelConfiguration config) {
    return Arg.propertyWithPath("rebel.properties", config.getConfigurationFile());
  }

  /** -Drebel.log.file=<the configuration's log file> */
  public static ArgTriple<String> logFile(JRebelConfiguration config) {
    return Arg.propertyWithPath("rebel.log.file", config.logFile().getValueOrDefault());
  }

  /** -Drebel.workspace.path=<workspace root> */
  public static ArgTriple<String> rebelWorkspacePath(File workspaceRoot) {
    return Arg.propertyWithPath("rebel.workspace.path", workspaceRoot);
  }

  /** -Drebel.notification.url=<url the IDE takes notifications at> */
  public static ArgTriple<String> notificationUrl(String url) {
    return Arg.property("rebel.notification.url", url);
  }
}
