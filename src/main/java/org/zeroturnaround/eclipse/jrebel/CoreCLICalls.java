package org.zeroturnaround.eclipse.jrebel;

import java.io.IOException;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

/**
 * Class does executions of CLI calls in core.jar.
 */
@Deprecated
public class CoreCLICalls {

  /**
   * Returns formatted statistics for this license, or a message if JRebel is
   * not configured or statistics are not available for this license.
   */
  public static String getStats(JRebel jrebel) throws IOException {
    // Return text if JRebel is not configured.
    if (!JRebel.isConfigured()) {
      // Both early exits return display text instead of running the core command.
      return Messages.LicenseInfoHelper_PleaseConfigureJRebel;
    }
    // Return text if statistics are not available for this license.
    if (!jrebel.hasStatisticsOption()) {
      return Messages.LicenseInfoHelper_UpgradeToSeeStats;
    }
    // Turns statistics on and points the core at the same properties file the configuration uses.
    String[] localjvmArgs = new String[] { "-Drebel.log.stdout=true", "-Drebel.stats=true",
      "-Drebel.properties=" + JRebelConfiguration.getDefault().getConfigurationFile().getAbsolutePath() };
    // Only the command's text output is used. Any other part of the result is ignored.
    String initialResult = jrebel.getCoreInterface().executeCoreCommand(localjvmArgs, new String[] { "-statistics" }).output;
    // Make sure both "prevented at least" and "prevented  at least" are printed out properly.
    initialResult = initialResult.replaceAll("prevented\\s+at least", "prevented at least");
    // Trimming drops the leading and trailing whitespace around the command output.
    return initialResult.trim();
  }

}
