/*
 * Picks the JRebel agent jar the plugin uses, based on the jrebelBeta6 preference. When the
 * preference is set it uses the Griffin agent; otherwise it uses the external jar from
 * preferences. If building the external agent throws IllegalArgumentException, it falls back to
 * Griffin. getAdaptedDefault also preprocesses the chosen jar and wraps the result in a new
 * anonymous instance. All licensing calls resolve to the shared JRebelLicensing instance, except
 * getEmbeddedLicensing, which asks the embedded agent.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.eclipse.jrebel.extension.Agents;
import org.zeroturnaround.jrebel.client.JRebelJar;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class JRebel extends org.zeroturnaround.jrebel.client.JRebel implements RebelAgent {
  public static final String JREBEL_JAR = "jrebel.jar";

  private static final Log log = Log.getInstance(JRebel.class);

  protected JRebel(File jrebelJar) {
    super(jrebelJar);
  }

  private static boolean isGriffinAgentSelected() {
    return RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebelBeta6");
  }

  public static boolean isExternalAgentSelected() {
    return !isGriffinAgentSelected();
  }

  public static boolean isConfigured() {
    // With Griffin selected, the agent counts as configured without any check; otherwise the
    // external path must pass validation.
    if (isGriffinAgentSelected()) {
      return true;
    } else {
      return ExternalJRebel.isInstalled();
    }
  }

  public static JRebel getDefault() {
    if (isGriffinAgentSelected()) {
      return getGriffinAgent();
    } else {
      try {
        return getExternal();
      } catch (IllegalArgumentException exc) {
        return getGriffinAgent();
      }
    }
  }
  
  /**
   * Similar to getDefault(), but returns a preprocessed copy of the agent.
   */
  public static JRebel getAdaptedDefault() {
    final JRebel original = getDefault();
    JRebel processedFile;
    try {
      File f = JRebelJar.preprocessAgent(original.getJarFile(), true);
      // JRebel is abstract, so an empty anonymous subclass wraps the preprocessed file.
      processedFile = new JRebel(f) {};
    } catch (Exception ex) {
      // Any preprocessing failure is rethrown unchecked, with the cause kept.
      throw new RuntimeException("Can't preprocess JRebel agent", ex);
    }
    log.info("Adapted jrebel.jar agent path is '{}'", processedFile.getJarFile().getAbsolutePath());
    return processedFile;
  }

  @NotNull
  public static JRebel getGriffinAgent() {
    return Agents.getFirstJRebelAgent();
  }

  public static JRebel getExternal() {
    return new ExternalJRebel();
  }

  /**
   * The IDE's licensing engine; the agent, configuration and VM in use don't change it.
   */
  public static JRebelLicensing getLicensing() {
    return JRebelLicensing.getInstance();
  }

  public static JRebelLicensing getEmbeddedLicensing() {
    return EmbeddedJRebel.getInstance().getLicensing(JRebelConfiguration.getDefault());
  }

  public JRebelLicensing getLicensing(JRebelConfiguration config) {
    return getLicensing();
  }

  public JRebelLicensing getLicensing(JRebelConfiguration config, JavaVM vm) {
    return getLicensing(config);
  }
}
