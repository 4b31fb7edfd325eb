/*
 * Listens on the p2 provisioning event bus of the current provisioning agent and watches a single
 * installable unit id. Unit events for that id record whether the latest one was an uninstall,
 * along with the old and new versions. A later commit event then fires onUninstall or onUpgrade.
 * The atomic flags and version fields are written by unit events and read at commit time, so unit
 * events must arrive before the commit.
 */
package org.zeroturnaround.eclipse.plugins;

import java.util.EventObject;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.equinox.internal.p2.engine.CommitOperationEvent;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.ProvisioningListener;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class PluginProvisioningListener {
    private static final Log log = Log.getInstance(PluginProvisioningListener.class);

    private final String pluginId;
    /**
     * This flag is overwritten by each event for the plugin, so the last event decides. For
     * example, uninstall 1.0 followed by install 2.0 leaves it false, which leads to an upgrade.
     */
    private AtomicBoolean isUninstall = new AtomicBoolean(false);
    /**
     * Set only through compareAndSet and never reset, so each listener instance fires at most one
     * callback in its lifetime.
     */
    private AtomicBoolean commitOperationProcessed = new AtomicBoolean(false);
    /**
     * Lets commits of unrelated provisioning operations pass without using up the one callback.
     */
    private AtomicBoolean anyEventReceived = new AtomicBoolean(false);

    private Version oldVersion;
    private Version newVersion;

    protected PluginProvisioningListener(String pluginId) {
        this.pluginId = pluginId;
    }

    protected abstract void onUninstall();

    protected abstract void onUpgrade(Version oldVersion, Version newVersion);

    public void addToContext(BundleContext context) {
        try {
            // Filters for the agent flagged as current, so the listener attaches to the running
            // installation's bus.
            ServiceReference[] refs = context.getServiceReferences(IProvisioningAgent.class.getName(), "(agent.current=true)");
            for (ServiceReference ref : refs) {
                log.debug("found agent without reflection: " + context.getService(ref));
                IProvisioningAgent agent = (IProvisioningAgent) context.getService(ref);
                log.debug("searcing service " + IProvisioningEventBus.SERVICE_NAME);

                IProvisioningEventBus bus = (IProvisioningEventBus) agent.getService(IProvisioningEventBus.SERVICE_NAME);
                if (bus != null) {
                    log.debug("found bus: " + bus);
                    ProvisioningListener listener = this::onProvisionEvent;
                    bus.addListener(listener);
                    log.debug("added provisioning listener");
                }
            }
        } catch (Exception e) {
            log.debug("got exception while setting up provisioning listener. " + e.toString());
        }
    }

    private void onProvisionEvent(EventObject eventObject) {
        if (eventObject instanceof InstallableUnitEvent) {
            InstallableUnitEvent event = (InstallableUnitEvent) eventObject;
            IInstallableUnit installableUnit = event.getInstallableUnit();
            String id = installableUnit.getId();
            Version version = installableUnit.getVersion();

            log.debug("got event {}: {}:{}", new Object[] {InstallableUnitEventWrapper.getEventTypeName(event), id, version});

            if (id.equals(pluginId)) {
                anyEventReceived.set(true);

                isUninstall.set(event.isUninstall());
                if (isUninstall.get()) {
                    // An uninstall supplies the version being removed, and an install supplies the
                    // version being added.
                    oldVersion = version;
                } else if (event.isInstall()) {
                    newVersion = version;
                }
            }
        } else if (eventObject instanceof CommitOperationEvent) {
            if (!anyEventReceived.get()) {
                // We got commit event, but it was not related to our plugin
                log.trace("Haven't received any events regarding {}, skipping", pluginId);
                return;
            }

            if (!commitOperationProcessed.compareAndSet(false, true)) {
                // Event has already been processed
                log.trace("Commit operation already processed, skipping. isUninstall: {}", isUninstall);
                return;
            }

            if (isUninstall.get()) {
                log.info("running uninstall for {}", this);
                onUninstall();
            } else {
                log.info("running upgrade for {}, old {}, new {}", new Object[] {this, oldVersion, newVersion});
                if (oldVersion == null || newVersion == null) {
                    log.warn("One of the versions was null, skipping");
                    return;
                }

                // compareTo returns zero or more for an equal or older new version, for example a
                // reinstall of 2.0 over 2.0, and such cases are skipped.
                if (oldVersion.compareTo(newVersion) >= 0) {
                    log.warn("Not running upgrade as new version isn't any newer");
                    return;
                }

                onUpgrade(oldVersion, newVersion);
            }
        }
    }
}
