package org.zeroturnaround.common.options;

import org.zeroturnaround.eclipse.jrebel.config.ComputedOption;
import org.zeroturnaround.eclipse.jrebel.config.IOption;

/**
 * Redeploy time in seconds seen as a position on a 0..240 slider. Every 30 positions is one step
 * of 1s, 30s, 1min, 2min, 3min, 5min, 15min, 30min, 1h; between steps the time is linear.
 */
public class TurnaroundTimeSliderOption extends ComputedOption<Integer, Integer> {

  private static final int[] STEP_SECONDS = {1, 30, 60, 120, 180, 300, 900, 1800, 3600};

  private static final int STEP_WIDTH = 30;

  public TurnaroundTimeSliderOption(IOption<Integer> seconds) {
    super(seconds);
  }

  @Override
  public Integer apply(Integer seconds) {
    return seconds == null ? null : secondsToScale(seconds);
  }

  @Override
  public Integer unapply(Integer scale) {
    return scale == null ? null : scaleToSeconds(scale);
  }

  /**
   * For example 146 gives 103; times past 1h give the end of the slider.
   */
  public static int secondsToScale(int seconds) {
    for (int i = 1; i < STEP_SECONDS.length; i++) {
      if (seconds <= STEP_SECONDS[i]) {
        int from = STEP_SECONDS[i - 1];
        return (i - 1) * STEP_WIDTH + Math.round((float) (Math.max(seconds, from) - from) * STEP_WIDTH / (STEP_SECONDS[i] - from));
      }
    }
    return (STEP_SECONDS.length - 1) * STEP_WIDTH;
  }

  public static int scaleToSeconds(int scale) {
    scale = Math.max(0, Math.min(scale, (STEP_SECONDS.length - 1) * STEP_WIDTH));
    int i = Math.min(scale / STEP_WIDTH, STEP_SECONDS.length - 2);
    int from = STEP_SECONDS[i];
    return from + Math.round((float) (scale - i * STEP_WIDTH) * (STEP_SECONDS[i + 1] - from) / STEP_WIDTH);
  }

  /**
   * For example "2min 26s", "1h" or "5s".
   */
  public static String asText(int seconds) {
    int h = seconds / 3600, min = seconds % 3600 / 60, s = seconds % 60;
    return ((h > 0 ? h + "h " : "") + (min > 0 ? min + "min " : "") + (s > 0 || seconds == 0 ? s + "s" : "")).trim();
  }
}
