package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Licensing settings: the Team URL (License Server root plus seat token) from the configuration,
 * the email the user gave with it, and the IDE's client settings for HTTP.
 */
public final class JRebelSettings {

  private static final String DEFINED_USER_ID_KEY = "license-server-defined-user-id";

  public static String getServerUrl() {
    Object url = JRebelConfiguration.getDefault().licenseServerUrl().getValue();
    return url == null ? null : url.toString();
  }

  static JRebelClientSettings getHttpSettings() {
    return JRebelClientAdapter.getInstance().getClientSettings();
  }

  public static String getDefinedUserId() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).snapshot().get(DEFINED_USER_ID_KEY, null);
  }

  /**
   * Selects the License Server at teamUrl; a null email clears the stored one.
   */
  public static void setLicenseServer(String teamUrl, String email) {
    JRebelConfiguration.getDefault().licenseServerUrl().setValue(teamUrl);
    PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).put(DEFINED_USER_ID_KEY, email);
  }
}
