package org.zeroturnaround.jrebel.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Sends the score the user gave in the "would you recommend" survey to {rebel.services.url}/nps.
 * The licence's uid goes along only with consent to personal metrics.
 */
public class NPSSender {

  static final String PREF_FIRST_ACTIVATION_TIME = "ide.nps.first-activation-time";

  /**
   * Only the first activation is kept.
   */
  public static void saveFirstActivationTime(long time) {
    LongPreference pref = firstActivationTime();
    if (!pref.isPresent()) {
      pref.setValue(time);
    }
  }

  static LongPreference firstActivationTime() {
    return PreferencesWrapper.getInstance().getLongPref(PREF_FIRST_ACTIVATION_TIME, null);
  }

  /**
   * Throws IllegalStateException when the score could not be delivered.
   */
  public void report(int score, int activeRemoteServers, String version) {
    Map<String, Object> form = new LinkedHashMap<String, Object>();
    form.put("score", score);
    form.put("remote-servers", activeRemoteServers);
    form.put("version", version);
    Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
    if (info != null && MetricsConsent.getState() == MetricsConsent.State.PERSONAL_METRICS) {
      form.put("user.uid", info.getUid());
    }
    int status;
    try {
      status = IdeMetricsInstance.postForm("/nps", form);
    } catch (Exception e) {
      throw new IllegalStateException("NPS score not sent", e);
    }
    if (status / 100 != 2) {
      throw new IllegalStateException("NPS service answered " + status);
    }
  }
}
