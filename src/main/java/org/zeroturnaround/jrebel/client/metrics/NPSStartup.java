package org.zeroturnaround.jrebel.client.metrics;

import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Decides when the survey popup shows: 14 days after the first activation, again 90 days after it
 * was last closed, never after "Don't show again", and not sooner than 10 minutes into a session.
 * A date more than a day away waits for a later session.
 */
public class NPSStartup {

  private static final Log log = Log.getInstance(NPSStartup.class);

  private static final long FIRST_DELAY = TimeUnit.DAYS.toMillis(14);
  private static final long REPEAT_DELAY = TimeUnit.DAYS.toMillis(90);
  private static final long SESSION_DELAY = TimeUnit.MINUTES.toMillis(10);

  public static void init(LongConsumer rescheduleShowing) {
    Long firstActivation = NPSSender.firstActivationTime().getValue();
    if (getPrefNeverShow().getValue() || firstActivation == null) {
      return;
    }
    long now = System.currentTimeMillis();
    long due = Math.max(Math.max(firstActivation + FIRST_DELAY, lastCloseTime().getValue() + REPEAT_DELAY), now + SESSION_DELAY);
    if (due - now <= TimeUnit.DAYS.toMillis(1)) {
      log.debug("NPS survey scheduled in {} ms", due - now);
      rescheduleShowing.accept(due - now);
    }
  }

  /**
   * Counted as closed already, so a popup that never got closed (IDE ended) is not shown again soon.
   */
  public static void onNotificationDisplayed() {
    lastCloseTime().setValue(System.currentTimeMillis());
  }

  /**
   * The next survey is counted from this close.
   */
  public static void onNotificationClosed() {
    lastCloseTime().setValue(System.currentTimeMillis());
  }

  public static BooleanPreference getPrefNeverShow() {
    return PreferencesWrapper.getInstance().getBooleanPref("ide.nps.never-show", false);
  }

  private static LongPreference lastCloseTime() {
    return PreferencesWrapper.getInstance().getLongPref("ide.nps.last-close-time", 0L);
  }
}
