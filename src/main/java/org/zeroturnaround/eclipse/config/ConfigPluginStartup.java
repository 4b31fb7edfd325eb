/*
 * Runs at workbench start to tidy the configuration perspective and, when the conditions hold,
 * post a one-time prompt to configure projects or servers. Perspectives are handled first: the
 * configuration perspective is reverted and the saved copies derived from it are deleted. The
 * notification step then migrates an older boolean opt-out preference into the notification block
 * list. It sends the prompt only when the licence is valid and nothing is configured. Delivery is
 * also conditioned on the configuration center not being open.
 */
package org.zeroturnaround.eclipse.config;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.servers.ServerConfigProviders;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class ConfigPluginStartup {

  private static final Log log = Log.getInstance(ConfigPluginStartup.class);

  /**
   * Each call builds a new instance, and that instance holds no state of its own.
   */
  public static void earlyStartup() {
    new ConfigPluginStartup().startup();
  }

  private void startup() {
    fixEclipsePerspectives();
    checkAndShowConfigureNotification();
  }

  private void checkAndShowConfigureNotification() {
    // Runs before the check and the send, so a stored opt-out is first turned into a command
    // block.
    moveConfigureProjectNotificationToPreferences();
    if (shouldNotShowConfigureJRebelNotification()) {
      return;
    }
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .immediate()
        .setType(NotificationType.CONFIGURE_JREBEL)
        .setCondition((source, notification) -> !JRebelConfigCenter.isOpen())
        .setMessage(createConfigureJRebelNotification())
        .send();
  }

  private HtmlMessageProducer createConfigureJRebelNotification() {
    StringBuilder body = new StringBuilder()
        .append("You haven't configured any projects or servers yet. Open the JRebel Configuration to do so.").append("<br /><br />")
        .append(HtmlUtils.link("openProjectListPage", "Open JRebel Configuration")).append(HtmlUtils.whiteSpace(8))
        .append(HtmlUtils.link(NotificationType.CONFIGURE_JREBEL.command, "Don't show this again"));
    return new HtmlMessageProducer("Configure JRebel", body.toString());
  }

  /**
   * One-way migration of the old key, which is present only if it was stored. A false value is
   * reset to its default and replaced by a block on the notification's command, while a true value
   * stays in the store.
   */
  private void moveConfigureProjectNotificationToPreferences() {
    String key = "jrebelNoProjectsOrServersCheck";
    IPreferenceStore store = RebelPlugin.getDefault().getPreferenceStore();
    if (!store.contains(key)) {
      return;
    }
    boolean value = store.getBoolean(key);
    if (!value) {
      store.setToDefault(key);
      NotificationPermissions.blockNotificationByCommand(NotificationType.CONFIGURE_JREBEL.command);
    }
  }

  private boolean shouldNotShowConfigureJRebelNotification() {
    LicensingStatus licensingStatus = Watcher.getInstance().getLastLicensingStatus();
    // Returns false (show) only when all three conditions hold. For example, a valid licence with
    // one configured server returns true, so nothing is sent. The licensing status is
    // dereferenced, so it must be non-null.
    if (licensingStatus.isValid() && !ProjectModel.anyJRebelProjects() && !ServerConfigProviders.anyServersConfigured()) {
      return false;
    }
    return true;
  }

  private void fixEclipsePerspectives() {
    IPerspectiveRegistry registry = PlatformUI.getWorkbench().getPerspectiveRegistry();
    IPerspectiveDescriptor configPerspective = registry.findPerspectiveWithId("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective");
    if (configPerspective == null) {
      log.warn("ConfigPerspective is not defined");
      return;
    }

    // Restores the registered perspective to its plugin definition before its copies are searched
    // for.
    registry.revertPerspective(configPerspective);

    List<IPerspectiveDescriptor> duplicatePerspectives = findDuplicatePerspectives(registry, configPerspective);
    log.info("Removing duplicate perspectives: {}", duplicatePerspectives);
    for (IPerspectiveDescriptor p : duplicatePerspectives) {
      registry.deletePerspective(p);
    }
  }

  /**
   * A duplicate comes from the same plugin, has a different id, and has the main perspective's id
   * as its original id, meaning it is a saved copy. Each registry entry is cast to the internal
   * PerspectiveDescriptor class to read these ids.
   */
  private List<IPerspectiveDescriptor> findDuplicatePerspectives(IPerspectiveRegistry registry, IPerspectiveDescriptor mainPerspective) {
    PerspectiveDescriptor main = (PerspectiveDescriptor) mainPerspective;
    List<IPerspectiveDescriptor> duplicatePerspectives = new ArrayList<IPerspectiveDescriptor>();
    for (IPerspectiveDescriptor p : registry.getPerspectives()) {
      PerspectiveDescriptor perspective = (PerspectiveDescriptor) p;
      if (!main.getPluginId().equals(perspective.getPluginId())) {
        continue;
      }
      if (mainPerspective.getId().equals(perspective.getId())) {
        continue;
      }
      if (!mainPerspective.getId().equals(perspective.getOriginalId())) {
        continue;
      }

      duplicatePerspectives.add(perspective);
    }
    return duplicatePerspectives;
  }

}
