/*
 * Drives shell animations and delayed callbacks through the default SWT display's timer. Fades
 * move a shell's alpha by a fixed step each tick until it reaches a target, then run a callback.
 * Timers run a callback after a delay, and one variant waits until the cursor leaves the shell.
 * Each task re-arms itself with timerExec, so the work runs on the UI thread. A null or disposed
 * shell ends the chain without running the callback, and exceptions are logged rather than thrown.
 */
package org.zeroturnaround.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.jrebel.client.logger.Log;

public class FadeUtil {

  private static final Log log = Log.getInstance(FadeUtil.class);

  public static void fadeIn(final Shell shell, final int alphaStep, final int finalAlpha, final int fadeTick, final Runnable whenDone) {
    Runnable run = new Runnable() {

      public void run() {
        try {
          if (shell == null || shell.isDisposed()) {
            return;
          }
          int cur = shell.getAlpha();
          cur += alphaStep;
          // Example: alpha 0, step 40, target 255 goes 40, 80, …, 240, then 280 is clamped to 255
          // and whenDone runs.
          if (cur >= finalAlpha) {
            shell.setAlpha(finalAlpha);
            whenDone.run();
          } else {
            shell.setAlpha(cur);
            Display.getDefault().timerExec(fadeTick, this);
          }
        } catch (Exception err) {
          log.error(err);
        }
      }
    };
    Display.getDefault().timerExec(fadeTick, run);
  }

  public static void startTimer(final Shell shell, final int displayTime, final Runnable whenDone) {

    Runnable run = new Runnable() {
      public void run() {
        try {
          if (shell == null || shell.isDisposed()) {
            return;
          }
          whenDone.run();
        } catch (Exception err) {
          log.error(err);
        }
      }
    };
    Display.getDefault().timerExec(displayTime, run);
  }

  private static boolean isMouseOver(Shell shell) {
    // A shell's bounds and the cursor location are both in display coordinates, so they compare
    // directly.
    return shell.getBounds().contains(shell.getDisplay().getCursorLocation());
  }

  public static void startTimerWithMouseOverCheck(final Shell shell, final int displayTime, final Runnable whenDone) {
    Runnable run = new Runnable() {
      public void run() {
        try {
          if (shell == null || shell.isDisposed()) {
            return;
          }
          if (isMouseOver(shell)) {
            // The check repeats every displayTime ms, so whenDone waits as long as the cursor
            // stays over the shell.
            Display.getDefault().timerExec(displayTime, this);
          } else {
            whenDone.run();
          }
        } catch (Exception err) {
          log.error(err);
        }
      }
    };
    Display.getDefault().timerExec(displayTime, run);
  }

  public static void fadeOut(final Shell shell, final int alphaStep, final int finalAlpha, final int fadeTick, final Runnable whenDone) {
    Runnable run = new Runnable() {

      public void run() {
        try {
          if (shell == null || shell.isDisposed()) {
            return;
          }
          int cur = shell.getAlpha();
          cur -= alphaStep;
          // This mirrors fadeIn: an undershoot is clamped up to finalAlpha.
          if (cur <= finalAlpha) {
            shell.setAlpha(finalAlpha);
            whenDone.run();
          } else {
            shell.setAlpha(cur);
            Display.getDefault().timerExec(fadeTick, this);
          }
        } catch (Exception e) {
          log.error(e);
        }
      }
    };
    Display.getDefault().timerExec(fadeTick, run);
  }

}
