package org.zeroturnaround.eclipse.config.util;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * A delayed (with a threshold) version of the modify listener.
 * Can be used to trigger tasks based on modification of a form field.
 * 
 */
public abstract class DelayedModifyListener implements ModifyListener {

  /**
   * The time to wait after the last modification in ms.
   */
  private static final long DELAY = 500L;

  /**
   * The form field for which this modify listener performs its triggering.
   */
  private final Text text;

  /**
   * Millis (timestamp) of when the text field was modified the last time.
   */
  private volatile long prevModification = 0L;

  /**
   * Previous value of the text field.
   */
  private volatile String prevValue = null;

  /**
   * If the delayed modification trigger task is currently scheduled.
   */
  private volatile boolean taskScheduled = false;

  /**
   * @param text
   *          The form field text.
   */
  public DelayedModifyListener(Text text) {
    // The listener does not register itself; the caller must add it to the same text.
    this.text = text;
  }

  /**
   * Seeds the baseline, so setting the field to this value later raises no notification.
   */
  public void setPrevValue(String prevValue) {
    this.prevValue = prevValue;
  }

  public void modifyText(ModifyEvent e) {
    String curValue = text.getText();
    // An event that leaves the text unchanged is ignored. The first event always counts, because
    // prevValue starts as null.
    if (prevValue == null || !prevValue.equals(curValue)) {
      prevValue = curValue;
      delayedNotifyValueChanged();
    }
  }

  /**
   * Updates the timestamp of the last modification and triggers the delayed notification if needed.
   */
  private synchronized void delayedNotifyValueChanged() {
    // This method is synchronized, so the check and set of taskScheduled cannot interleave and at
    // most one timer is started at a time.
    prevModification = System.currentTimeMillis();

    if (!taskScheduled) {
      // Trigger the task that checks if more than DELAY milliseconds have passed since last modification.
      // If so, it reads the current text on the UI thread and passes it to the valueChanged method.
      taskScheduled = true;

      final Timer timer = new Timer("Delayed Modification Trigger");

      TimerTask task = new TimerTask() {

        public void run() {
          if (text.isDisposed()) {
            timer.cancel();
            return;
          }

          long now = System.currentTimeMillis();
          // With DELAY 500 and polling every 510 ms, an edit at 400 ms lets the tick at 510 pass
          // (510 is not over 900), and the tick at 1020 fires.
          if (now > (prevModification + DELAY)) {
            synchronized (DelayedModifyListener.this) {
              taskScheduled = false;
            }
            timer.cancel();
            final String[] prevValue = new String[1];
            // The widget may only be read on the UI thread. If the text is disposed before the
            // read runs, valueChanged receives null.
            Display.getDefault().syncExec(new Runnable() {
              public void run() {
                if (!text.isDisposed()) {
                  prevValue[0] = text.getText();
                }
              }
            });

            valueChanged(prevValue[0]);
          }
        }

      };

      // Poll slightly less often than DELAY
      timer.scheduleAtFixedRate(task, DELAY + 10L, DELAY + 10L);
    }
  }

  /**
   * Executed on the timer thread.
   * 
   * @param newValue
   *          The new value of the text field.
   */
  public abstract void valueChanged(String newValue);

}
