/*
 * Runs the common start-up of the plug-in in two phases, both guarded by static flags, so only the
 * first call of each phase does any work, whichever subclass instance makes it. criticalStart sets
 * up the adapter, IDE instance, notification renderer and settings migration. start then sets up
 * consent, the dialogs, the notifiers and the detectors, and ends with the update check.
 * Subclasses provide the IDE-specific pieces through the abstract methods, which are called from
 * these two phases.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * The IDE independent part of the plug-in start. criticalStart runs in the activator, start later
 * in the background; each runs once per IDE session however many startup objects call it. The IDE
 * fills in the template methods.
 */
public abstract class CommonStartup {

  private static final Log log = Log.getInstance(CommonStartup.class);
  /**
   * Static, so the once-only guard covers every startup object in the JVM, not just one instance.
   */
  private static final AtomicBoolean criticalStarted = new AtomicBoolean();
  private static final AtomicBoolean started = new AtomicBoolean();

  /**
   * What the rest of the plug-in needs at once: the client adapter, the IDE instance, the
   * notification renderer and the migrations of stored settings.
   */
  public void criticalStart() {
    // compareAndSet lets exactly one caller through even when several threads race.
    if (!criticalStarted.compareAndSet(false, true)) {
      return;
    }
    initJRebelClientAdapter();
    IdeInstance.setInstance(createAndGetIdeInstance());
    UserNotifications.getInstance().setRenderer(getUserNotificationRenderer());
    // Computed before migrations run, so it is true only while no install time has been stored
    // yet.
    performNeededMigrations(JRebelClientSettings.getFirstInstallTimestamp() == null);
  }

  public void start() {
    if (!started.compareAndSet(false, true)) {
      return;
    }
    log.info("Common start");
    // The consent dialog is passed as a method reference, so MetricsConsent decides whether and
    // when to show it.
    MetricsConsent.init(this::showMetricsConsentDialog);
    initTimeSavedDialog();
    initLicenseNotifier();
    startFrameworkDetection();
    startProjectPathListener();
    SupportDialogOnboardingNotifier.showIfNeeded();
    // Last, as the lookup may go online.
    notifyIfPluginUpdateAvailable();
  }

  /**
   * Not guarded by a flag, so every call stops the HTTP server holder again.
   */
  public void stop() {
    IDEPluginHttpServerHolder.getInstance().stop();
  }

  /**
   * The first start records the time of the install.
   */
  protected void performNeededMigrations(boolean firstInstall) {
    // Only the first install stores a timestamp, so later starts leave the original time
    // unchanged.
    if (firstInstall) {
      JRebelClientSettings.setFirstInstallTimestamp();
    }
  }

  protected void initLicenseNotifier() {
    LicenseNotifier.init();
  }

  private void notifyIfPluginUpdateAvailable() {
    try {
      // getLatestVersion may return null when the version cannot be found; that case returns
      // without notifying.
      String latest = getPluginLatestVersionProvider().getLatestVersion();
      String current = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
      // A null or malformed version on either side gives no notice; otherwise the notice is sent
      // only when the installed version isBefore the latest.
      if (latest == null || current == null || !Version.isValidVersionFormat(latest) || !Version.isValidVersionFormat(current)
          || !new Version(current).isBefore(new Version(latest))) {
        return;
      }
      UserNotifications.getInstance().startNotification(Repeat.ALWAYS, Area.IDE, Level.INFO)
          .setMessage(new HtmlMessageProducer("Plug-in update available", "Version " + latest + " of the plug-in is available (installed: "
              + current + ").<br /><br /><a href=\"openUpdatePageRelease\">Update</a>"))
          .send();
    } catch (Exception e) {
      // Any failure, including one going online, is only logged, so start never fails because of
      // the update check.
      log.warn("Plug-in update check failed: {}", e.toString());
    }
  }

  @NotNull
  protected abstract UserNotificationRenderer getUserNotificationRenderer();

  /**
   * Called first in criticalStart, before the IDE instance is created.
   */
  protected abstract void initJRebelClientAdapter();

  @NotNull
  protected abstract IdeInstance createAndGetIdeInstance();

  /**
   * Handed to MetricsConsent.init as the way to ask the user.
   */
  protected abstract void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback);

  /**
   * Queried once per session, at the end of start.
   */
  protected abstract PluginLatestVersionProvider getPluginLatestVersionProvider();

  protected abstract void initTimeSavedDialog();

  protected abstract void startFrameworkDetection();

  protected abstract void startProjectPathListener();
}
