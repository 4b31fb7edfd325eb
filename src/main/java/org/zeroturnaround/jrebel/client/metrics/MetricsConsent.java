package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The user's choice about usage data. Until a choice is recorded no usage data is sent; at the
 * first start the IDE asks (agreeing gives personal metrics, disagreeing anonymous ones), and the
 * choice can be changed in the advanced settings.
 */
public class MetricsConsent {

  private static final Log log = Log.getInstance(MetricsConsent.class);

  private static final String PREF_STATE = "ide.metrics.consent";

  private static final String CONSENT_TEXT = "The plug-in collects usage and environment data for product improvements and support. "
      + "This includes, but is not limited to: operating system, IDE type and version, JVM type and version, application server "
      + "type and version, agent usage data, and agent settings. Do you agree that this data is reported together with "
      + "your license details? If you disagree, the data is reported anonymously. You can change this at any time in the "
      + "Advanced settings of the configuration center.";

  private static final MetricsConsent instance = new MetricsConsent();

  public enum State {
    PERSONAL_METRICS, ANONYMOUS_METRICS, NO_METRICS
  }

  public interface DialogResultCallback {
    void onResult(boolean result);
  }

  /**
   * Shows the IDE's consent dialog and hands the answer to the callback.
   */
  public interface DialogProvider {
    void showDialog(DialogResultCallback callback);
  }

  private volatile DialogProvider dialogProvider;

  public static MetricsConsent getInstance() {
    return instance;
  }

  /**
   * Asks for consent once, when no choice is recorded yet.
   */
  public static void init(DialogProvider provider) {
    instance.dialogProvider = provider;
    if (getState() == null) {
      instance.showDialogIfPossible(result -> setState(result ? State.PERSONAL_METRICS : State.ANONYMOUS_METRICS));
    }
  }

  /**
   * False when no dialog provider is set, so the callback is never called.
   */
  public boolean showDialogIfPossible(DialogResultCallback callback) {
    DialogProvider provider = dialogProvider;
    if (provider == null) {
      return false;
    }
    try {
      provider.showDialog(callback);
      return true;
    } catch (RuntimeException e) {
      log.warn("Could not show the consent dialog: {}", e.toString());
      return false;
    }
  }

  /**
   * Null while the user has made no choice.
   */
  public static State getState() {
    String value = pref().getValue();
    try {
      return value == null ? null : State.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static void setState(State state) {
    log.info("Usage data reporting set to {}", state);
    pref().setValue(state == null ? null : state.name());
  }

  /**
   * The consent text with line breaks at about 70 characters, within the width of an SWT message dialog.
   */
  public static String getAutoWrappedConsentDialogTextForSWT() {
    StringBuilder sb = new StringBuilder();
    int lineLength = 0;
    for (String word : CONSENT_TEXT.split(" ")) {
      if (lineLength > 0 && lineLength + word.length() > 70) {
        sb.append('\n');
        lineLength = 0;
      } else if (lineLength > 0) {
        sb.append(' ');
        lineLength++;
      }
      sb.append(word);
      lineLength += word.length();
    }
    return sb.toString();
  }

  private static StringPreference pref() {
    return PreferencesWrapper.getInstance().getStringPref(PREF_STATE, null);
  }
}
