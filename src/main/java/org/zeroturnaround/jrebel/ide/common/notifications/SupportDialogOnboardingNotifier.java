package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.StorageProperty;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Points the user once at the support dialog, unless the user has already opened it.
 */
public class SupportDialogOnboardingNotifier {

  private static final String KEY_DONE = "notifications.supportDialogOnboarded";

  public static void recordSupportDialogOpened() {
    StorageProperty<Boolean> done = done();
    if (done != null) {
      done.set(true);
    }
  }

  /**
   * Called at IDE start; the tip is shown at most once.
   */
  public static void showIfNeeded() {
    StorageProperty<Boolean> done = done();
    if (done == null || done.get()) {
      return;
    }
    done.set(true);
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer("Need help?",
            "Problems with reloading or setup can be sent to support from the IDE.<br /><br />"
                + "<a href=\"openSupportDialog\">Open the support dialog</a>"))
        .send();
  }

  private static StorageProperty<Boolean> done() {
    IdeInstance ide = IdeInstance.getInstance();
    return ide.hasStorage() ? ide.storage().getBooleanProperty(KEY_DONE, false) : null;
  }
}
