/*
 * Runs when the Eclipse workbench calls earlyStartup. It performs the common start first, then
 * attaches a license change listener and NPS scheduling, starts the remoting and config plugin
 * parts, schedules rebel.xml conversion, location cache and metrics tasks, and finally starts
 * automatic enabling of natures and launch configurations.
 */
package org.zeroturnaround.eclipse;

import org.eclipse.ui.IStartup;
import org.zeroturnaround.eclipse.config.ConfigPluginStartup;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPluginStartup;
import org.zeroturnaround.eclipse.jrebel.remoting.extensions.sourceproviders.ActivationState;
import org.zeroturnaround.eclipse.launch.enable.AutoEnableLaunchConfigurationTask;
import org.zeroturnaround.eclipse.nature.enable.AutoEnableNatureFeature;
import org.zeroturnaround.eclipse.nature.rebelconf.ExternalAutoConvert;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlGenerationMetrics;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlLocationCacheUpdateTask;
import org.zeroturnaround.eclipse.notifications.NPSNotification;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;

public class Startup implements IStartup {

    private static final Log log = Log.getInstance(Startup.class);

    @Override
    public void earlyStartup() {
        log.info("earlyStartup called");

        // Common start comes first, ahead of every feature below.
        new EclipseCommonStartup().start();

        Watcher.getInstance().listenForRealLicenseStatus(ActivationState.createLicenseChangeListener());

        // NPSNotification.rescheduleShowing is passed as the callback that NPS startup invokes.
        NPSStartup.init(NPSNotification::rescheduleShowing);

        RemotingPluginStartup.earlyStartup();
        ConfigPluginStartup.earlyStartup();

        new ExternalAutoConvert().start();
        RebelXmlLocationCacheUpdateTask.scheduleRebelXmlLocationCacheUpdateOnStartup();
        new RebelXmlGenerationMetrics().scheduleStatusMessage();

        // Auto-enabling is started last, after the rebel.xml tasks above have been scheduled.
        AutoEnableNatureFeature.start();
        AutoEnableLaunchConfigurationTask.start();
    }
}
