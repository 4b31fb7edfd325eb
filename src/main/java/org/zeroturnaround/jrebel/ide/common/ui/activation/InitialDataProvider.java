package org.zeroturnaround.jrebel.ide.common.ui.activation;

import com.talnolio.javarebel.JRebelSettings;

import java.io.File;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What the licence panel starts with: the configured Team URL and the email given with it, or the
 * configured licence file. An activation code is never kept, so it starts empty.
 */
public class InitialDataProvider {

  private final JRebelConfiguration configuration;

  /**
   * The user's preferences hold nothing the panel starts with.
   */
  public InitialDataProvider(PreferencesWrapper preferences, JRebelConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Team URL mode unless only a licence file is configured.
   */
  public JRebelLicenseActivationPanel.Data getInitialData() {
    Object url = configuration.licenseServerUrl().getValue();
    String address = url == null ? "" : url.toString();
    File file = configuration.licenseFile().getValue();
    String email = JRebelSettings.getDefinedUserId();
    JRebelLicenseActivationPanel.Mode mode = address.isEmpty() && file != null ? JRebelLicenseActivationPanel.Mode.LICENSE_FILE
        : JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
    return new JRebelLicenseActivationPanel.Data(mode, "", file, address, email == null ? "" : email, false);
  }
}
