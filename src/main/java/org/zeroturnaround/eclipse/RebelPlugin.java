/*
 * Eclipse bundle activator for the JRebel plugin. start does only the critical common startup,
 * then hands the rest to background jobs. One job starts services such as launch listeners, the
 * IDE HTTP server, debugger integration and a stats watcher thread. A bundle listener waits for
 * this bundle's STARTED event to run the non-critical common start. LicenseNotifier is initialized
 * once, either when the setup guide event arrives or by a fallback job 10 seconds later, whichever
 * comes first. The static plugin field is set during start and cleared in stop, and getDefault and
 * getJRebelService depend on it.
 */
package org.zeroturnaround.eclipse;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.internal.events.ILifecycleListener;
import org.eclipse.core.internal.events.LifecycleEvent;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.zeroturnaround.eclipse.debug.DebuggerIntegration;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.events.JRebelService;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceImpl;
import org.zeroturnaround.eclipse.jrebel.events.NullJRebelService;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.launch.RebelArgsFixingLaunchListener;
import org.zeroturnaround.eclipse.launching.support.LaunchUtil;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.notifications.EclipseStatsWatcher;
import org.zeroturnaround.eclipse.plugins.PluginProvisioningListener;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;

public class RebelPlugin extends AbstractUIPlugin implements EventHandler {
    private static final Log log;
    /**
     * Null before start assigns it and after stop clears it; getDefault returns this field as is.
     */
    private static RebelPlugin plugin;

    /**
     * Event topic signalling that the setup guide has been initialized.
     */
    public static final String SETUP_GUIDE_INITIALIZED_EVENT_TOPIC = "org/zeroturnaround/eclipse/feature/guide/INITIALIZED";

    public static final String PLUGIN_ID = "org.zeroturnaround.eclipse";

    /**
     * The remoting plug-in ID.
     */
    public static final String REMOTING_PLUGIN_ID = "org.zeroturnaround.eclipse.remoting";

    /**
     * Extension point id for custom web content providers.
     */
    public static final String EXTENSION_POINT_WEB_CONTENT_PROVIDER = "rebelWebContentDirProvider";

    private RebelArgsFixingLaunchListener launchListener = new RebelArgsFixingLaunchListener();
    /**
     * Set to null in stop, so getJRebelService returns the null object only while plugin is also
     * null.
     */
    private JRebelService service = new JRebelServiceImpl();
    private final EclipseStatsWatcher statsWatcher = new EclipseStatsWatcher();

    /**
     * Shared by handleEvent and the fallback job so LicenseNotifier.init runs at most once.
     */
    private final AtomicBoolean licensingNotifierInitialized = new AtomicBoolean();

    static {
        // Logging is initialized before the first Log instance is requested.
        RebelLog.init();
        log = Log.getInstance(RebelPlugin.class);
    }

    /**
     * Starts the minimal plugin functionality and schedules the rest of it to be started later using the job framework.
     */
    @Override
    public synchronized void start(final BundleContext context) throws Exception {
        super.start(context);
        log.info("Starting plugin with version {}", getBundle().getVersion());
        // Assigned only after super.start succeeds, so getDefault returns null while the bundle
        // start is still failing or in progress.
        plugin = this;

        log.debug("Common critical start");
        new EclipseCommonStartup().criticalStart();

        // Registered before the async work is scheduled, so a setup guide event sent during
        // startup still reaches handleEvent.
        addSetupGuideInitializationListener(context);

        getPreferenceStore().getInt("preference.store.version");

        startServicesAsync(context);
    }

    private void addSetupGuideInitializationListener(BundleContext context) {
        Hashtable<String, String[]> ht = new Hashtable<>();
        ht.put(EventConstants.EVENT_TOPIC, new String[]{SETUP_GUIDE_INITIALIZED_EVENT_TOPIC});
        context.registerService(EventHandler.class.getName(), this, ht);
    }

    private void startServicesAsync(final BundleContext context) {
        //first thing is to start services, so other tasks can access them asynchronously
        new Job("JRebel plugin startup") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {

                    // Runs in a job, so a failure here is logged and returned as an error status
                    // rather than thrown out of bundle start.
                    startPluginServices(context);
                    log.info("Plugin startup finshed");

                    return Status.OK_STATUS;
                } catch (Exception e) {
                    log.error("Startup error", e);
                    return newErrorStatus("JRebel plugin startup error", e);
                } finally {
                    monitor.done();
                }
            }
        }.schedule();

        // Fallback scheduled 10000 ms out, in case the setup guide event never arrives.
        new Job("LicenseNotifier initialization fallback") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Whoever flips the flag first runs the init; the later caller finds it already
                // true and does nothing.
                if (licensingNotifierInitialized.compareAndSet(false, true)) {
                    LicenseNotifier.init();
                }
                return Status.OK_STATUS;
            }
        }.schedule(10000);

        // we will run non-critical bundle start-up initialization when our bundle gets properly initialized by the OSGi framework
        context.addBundleListener(new BundleListener() {
            @Override
            public void bundleChanged(BundleEvent evt) {
                // shouldn't happen but just in case ignore foreign bundle events
                if (evt.getBundle() != context.getBundle()) {
                    return;
                }
                // Only the STARTED event matters; earlier states such as STARTING are ignored.
                if (evt.getType() != BundleEvent.STARTED) {
                    return;
                }
                // The listener removes itself first, so the non-critical start is scheduled once
                // even if more STARTED events follow.
                context.removeBundleListener(this);
                nonCriticalStart();
            }
        });
    }

    /**
     * Runs the non-critical part of the startup in a background job.
     */
    private void nonCriticalStart() {
        // EclipseCommonStartup.start is also called from Startup.earlyStartup, so this job is one
        // of two paths into it.
        new Job("JRebel plugin non critical start") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    log.info("Bundle started, running non critical startup");

                    new EclipseCommonStartup().start();

                    return Status.OK_STATUS;
                } catch (Exception e) {
                    log.error("Startup error", e);
                    return newErrorStatus("JRebel plugin startup error", e);
                } finally {
                    monitor.done();
                }
            }
        }.schedule();
    }

    private void startPluginServices(BundleContext context) {
        // Registers the same listener for both configuration changes and launches; stop removes
        // both registrations.
        synchronized (RebelPlugin.class) {
            ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
            launchManager.addLaunchConfigurationListener(launchListener);
            launchManager.addLaunchListener(launchListener);
        }

        try {
            // A failing HTTP server is only logged, so the remaining services below still start.
            IDEPluginHttpServerHolder.getInstance().start();
        } catch (Exception e) {
            log.error("Failed to start IDE HTTP server", e);
        }
        addProvisioningListener(context);
        ConsoleLog.setConsole(RemotingConsole.getInstance());
        DebuggerIntegration.start();
        addProjectReconfigurationListener();
        Thread statsWatcherThread = new Thread(statsWatcher, "JRebel stats watcher");
        // Daemon thread, so it does not keep the JVM alive; stop ends it through setShouldStop.
        statsWatcherThread.setDaemon(true);
        statsWatcherThread.start();
    }

    /**
     * Moves the rebel.xml builder to the end of the build spec whenever a project with JRebel
     * enabled has its description changed.
     */
    private void addProjectReconfigurationListener() {
        // The cast to the internal Workspace class is needed because lifecycle listeners are
        // registered only on that class.
        final Workspace workspace = (Workspace) EclipseUtil.getWorkspace();
        workspace.addLifecycleListener(new ILifecycleListener() {

            /**
             * Guards against re-entrant handling while the project description is being updated.
             */
            private boolean eventBeingHandled = false;

            @Override
            public void handleEvent(LifecycleEvent event) throws CoreException {
                if (eventBeingHandled) {
                    return;
                }
                // Only post-change events for projects are handled. The resource is then cast to
                // IProject, and only projects that ProjectHelper knows as JRebel projects with
                // JRebel not disabled are reordered.
                if (event.kind == LifecycleEvent.POST_PROJECT_CHANGE) {
                    try {
                        eventBeingHandled = true;
                        log.debug("Project change event - kind: {}, resource: {}", event.kind, event.resource);
                        final IProject project = (IProject) event.resource;

                        JRebelProject rebelProject = ProjectHelper.getJRebelProject(project);
                        if (rebelProject != null) {
                            if (!rebelProject.isJRebelDisabled()) {
                                forceBuilderAsLastOne(project);
                            }
                        }
                    } finally {
                        eventBeingHandled = false;
                    }
                }

            }

            // Moves the first rebel.xml builder to the end and keeps the order of the others. For
            // example, [A, R, B, C] has R at index 1: R goes to slot 3, A is copied to slot 0, and
            // B and C (length 4-1-1=2) go to slots 1 and 2, giving [A, B, C, R].
            private void forceBuilderAsLastOne(IProject project) throws CoreException {
                IProjectDescription description = project.getDescription();
                ICommand[] commands = description.getBuildSpec();
                int commandsCount = commands.length;

                // An empty build spec has no last entry, so it returns before indexing
                // commands[-1].
                if (commandsCount == 0) {
                    return;
                }

                // Already last means no description write, which also stops the write from
                // repeating on the event it raises.
                if ("org.zeroturnaround.eclipse.rebelXmlBuilder".equals(commands[commandsCount - 1].getBuilderName())) {
                    return;
                }

                // If no rebel.xml builder is present, the loop ends without changing the project.
                for (int rebelXmlIdx = 0; rebelXmlIdx < commandsCount; rebelXmlIdx++) {
                    if ("org.zeroturnaround.eclipse.rebelXmlBuilder".equals(commands[rebelXmlIdx].getBuilderName())) {
                        ICommand[] newCommands = new ICommand[commandsCount];
                        // Add Rebel.xml builder as last
                        newCommands[commandsCount - 1] = commands[rebelXmlIdx];
                        // copy builders up to rebel.xml builder
                        System.arraycopy(commands, 0, newCommands, 0, rebelXmlIdx);
                        // copy builders after rebel.xml builder
                        System.arraycopy(commands, rebelXmlIdx + 1, newCommands, rebelXmlIdx, commandsCount - rebelXmlIdx - 1);

                        // The new spec is built in a separate array because System.arraycopy would
                        // overwrite entries of the old one that are still needed.
                        description.setBuildSpec(newCommands);
                        project.setDescription(description, 65, new NullProgressMonitor());
                        log.info("Reconfigured project {} to have RebelXmlBuilder as last", project);
                        break;
                    }
                }

            }
        });
    }

    private void addProvisioningListener(BundleContext context) {
        try {
            PluginProvisioningListener listener = new PluginProvisioningListener(PLUGIN_ID) {
                @Override
                protected void onUninstall() {
                    // On uninstall, JRebel is disabled in standalone launch configurations.
                    LaunchUtil.setJRebelDisabledForStandaloneLaunchConfigurations();
                }

                // When upgrading a JRebel Plugin, switch to embedded agent if external
                // agent has an lower version.
                @Override
                protected void onUpgrade(Version oldVersion, Version newVersion) {
                    try {
                        // Only an external agent is compared; with the embedded agent already
                        // selected, nothing happens.
                        if (JRebel.isExternalAgentSelected()) {
                            JRebel externalJRebel = JRebel.getExternal();
                            org.zeroturnaround.common.Version externalVersion = externalJRebel.getVersion();
                            org.zeroturnaround.common.Version jrebelCompatibleNewVersion = getTrimmedVersion(newVersion);
                            log.info("Old external agent: {}, new agent: {}", externalVersion, jrebelCompatibleNewVersion);
                            // A result of zero also switches, so an external agent with the same
                            // version as the new plugin is replaced by the embedded one too.
                            if (externalVersion.compareTo(jrebelCompatibleNewVersion) <= 0) {
                                log.debug("Selecting embedded agent");
                                selectGriffinAgent();
                            }
                        }
                    } catch (Exception e) {
                        log.error("Could not run upgrade process", e);
                    }
                }

                private void selectGriffinAgent() {
                    EclipseUtil.runInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The client setting is changed on the UI thread.
                            JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
                            log.debug("selected embedded agent");
                        }
                    });
                }

                // Keeps only the first three version segments and drops the qualifier. For
                // example, 1.2.3 with a qualifier containing PREVIEW becomes "1.2.3-SNAPSHOT", and
                // any other qualifier gives plain "1.2.3".
                private org.zeroturnaround.common.Version getTrimmedVersion(Version version) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(version.getSegment(0))
                            .append(".")
                            .append(version.getSegment(1))
                            .append(".")
                            .append(version.getSegment(2));
                    if (version.toString().contains("PREVIEW")) {
                        sb.append("-SNAPSHOT");
                    }
                    return new org.zeroturnaround.common.Version(sb.toString());
                }
            };
            // Any failure while building or registering the listener is logged at debug level
            // without a stack trace, and bundle startup goes on.
            listener.addToContext(context);
        } catch (Exception e) {
            // Log the error, but don't write the stacktrace
            log.debug("got exception while setting up provisioning listener. " + e.toString());
        }
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public synchronized void stop(BundleContext context) throws Exception {
        // Shutdown order: common stop, stats watcher, then the static state, listener removal, and
        // super.stop last.
        log.info("Stopping plugin");
        new EclipseCommonStartup().stop();
        statsWatcher.setShouldStop();
        // After these two lines, getDefault returns null and getJRebelService hands out a
        // NullJRebelService.
        service = null;
        plugin = null;

        DebugPlugin debugPlugin = DebugPlugin.getDefault();
        // launchListener is nulled after removal, so a second stop does not try to remove it
        // again.
        if (launchListener != null && debugPlugin != null) {
            debugPlugin.getLaunchManager().removeLaunchConfigurationListener(launchListener);
            debugPlugin.getLaunchManager().removeLaunchListener(launchListener);
            launchListener = null;
        }

        super.stop(context);
    }

    public static RebelPlugin getDefault() {
        // A missing instance is only reported on standard output; callers still receive null.
        if (plugin == null) {
            String msg = " -- ERROR: RebelPlugin.getDefault() retured null!! Likely cause: plugin not started properly!";
            System.out.println(msg);
        }
        return plugin;
    }

    public static JRebelService getJRebelService() {
        // Callers receive a null-object service instead of null when the plugin is not running.
        if (getDefault() == null) {
            log.warn("Plugin is null, returning null service");
            return new NullJRebelService();
        }
        return getDefault().service;
    }

    /**
     * The plug-in icon.
     */
    public Image getImage() {
        return RebelImage.JREBEL.getImage();
    }

    /**
     * Descriptor of an image at the given path inside this bundle.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /**
     * Writes the throwable to the Eclipse error log.
     */
    public static void log(Throwable t) {
        RebelLog.log(t);
    }

    /**
     * Used by the startup jobs to turn a caught exception into the job's error result.
     */
    public static IStatus newErrorStatus(String message, Throwable exception) {
        return new Status(IStatus.ERROR, PLUGIN_ID, 120, message, exception);
    }

    public static CoreException createCoreException(String msg) {
        log.error(msg);
        return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, msg));
    }

    /**
     * The throwable is logged here, but the returned status is built from the message alone.
     */
    public static CoreException createCoreException(String msg, Throwable t) {
        log.error(msg, t);
        return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, msg));
    }

    @Override
    public void handleEvent(final Event event) {
        // The registration already filters on this topic; the check keeps other topics from
        // triggering the license init.
        if (SETUP_GUIDE_INITIALIZED_EVENT_TOPIC.equals(event.getTopic())) {
            // Same once-only guard as the fallback job, so whichever runs first wins.
            if (licensingNotifierInitialized.compareAndSet(false, true)) {
                LicenseNotifier.init();
            }
        }
    }

}
