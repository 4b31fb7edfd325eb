package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Checks that a path chosen as the external agent is an agent jar: a readable jar whose manifest
 * names a Premain-Class, as it is started with -javaagent.
 */
public class AgentValidationUtil {

  private static final Log log = Log.getInstance(AgentValidationUtil.class);

  public static boolean isValidJRebelPath(String path) {
    return path != null && path.trim().length() > 0 && isAgentJar(new File(path.trim()));
  }

  /**
   * As isValidJRebelPath, and an invalid jar is logged with the reason.
   */
  public static boolean validateJRebelPath(File jar) {
    if (jar == null || !jar.isFile()) {
      log.warn("Agent jar {} does not exist", jar);
      return false;
    }
    if (!isAgentJar(jar)) {
      log.warn("{} is not an agent jar: it names no Premain-Class", jar);
      return false;
    }
    return true;
  }

  public static void logSwitchedToEmbedded() {
    log.warn("The selected external agent is not valid; switching to the bundled agent");
  }

  private static boolean isAgentJar(File file) {
    if (!file.isFile()) {
      return false;
    }
    try (JarFile jar = new JarFile(file)) {
      Manifest manifest = jar.getManifest();
      return manifest != null && manifest.getMainAttributes().getValue("Premain-Class") != null;
    } catch (IOException e) {
      return false;
    }
  }
}
