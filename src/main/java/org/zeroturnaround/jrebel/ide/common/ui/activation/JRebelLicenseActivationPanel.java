package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

/**
 * The licence panel: a Team URL with an email, a licence file or an activation code.
 */
public interface JRebelLicenseActivationPanel extends IActivationPanel {

  enum Mode {
    LICENSE_SERVER, LICENSE_FILE, ACTIVATION_CODE
  }

  /**
   * What the panel holds when Activate is pressed, or what it starts with.
   */
  class Data {
    private final Mode mode;
    private final String activationCodeText;
    private final File licenseFile;
    private final String licenseServerAddress;
    private final String email;

    /**
     * useIdeProxy is not read: the IDE's proxy settings come from the client settings.
     */
    public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email, boolean useIdeProxy) {
      this.mode = mode;
      this.activationCodeText = activationCodeText;
      this.licenseFile = licenseFile;
      this.licenseServerAddress = licenseServerAddress;
      this.email = email;
    }

    public Mode getMode() {
      return mode;
    }

    public String getActivationCodeText() {
      return activationCodeText;
    }

    public File getLicenseFile() {
      return licenseFile;
    }

    public String getLicenseServerAddress() {
      return licenseServerAddress;
    }

    public String getEmail() {
      return email;
    }
  }
}
