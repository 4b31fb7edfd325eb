/*
 * Adapts the shared startup sequence to Eclipse by supplying the Eclipse-specific pieces it asks
 * for: a notification renderer, a plugin version provider, the IDE instance, UI dialogs, framework
 * detection and a project path listener. Every dialog is opened through EclipseUtil.runInUiThread,
 * and its answer goes back through the callback the base class passes in. The license notifier
 * hook is left empty because RebelPlugin initializes LicenseNotifier itself. After the base start
 * finishes, the current workspace's last-used time is recorded in preferences.
 */
package org.zeroturnaround.eclipse;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.dialog.MetricsConsentDialog;
import org.zeroturnaround.eclipse.dialog.TimeSavedDialog;
import org.zeroturnaround.eclipse.hybris.HybrisDetectionFeature;
import org.zeroturnaround.eclipse.jrebel.EclipseJRebelClientAdapter;
import org.zeroturnaround.eclipse.nature.enable.AutoEnableNatureFeature;
import org.zeroturnaround.eclipse.notifications.EclipseRenderer;
import org.zeroturnaround.eclipse.projectpath.EclipseProjectPathListener;
import org.zeroturnaround.eclipse.update.EclipsePluginLatestVersionProvider;
import org.zeroturnaround.eclipse.util.EclipseMetricsUtil;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.util.WorkspaceCountPreferenceUtil;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.metrics.TimeSavedDialogTrigger;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;

/**
 * Eclipse specific things to do during start
 */
public class EclipseCommonStartup extends CommonStartup {
    /**
     * One renderer and one version provider per startup object, so every call to the getters
     * returns the same instance.
     */
    private final UserNotificationRenderer renderer = new EclipseRenderer();
    private final EclipsePluginLatestVersionProvider versionProvider = new EclipsePluginLatestVersionProvider();

    /**
     * Base migrations run first, then the nature auto-enable migration, which receives the same
     * first-install flag.
     */
    @Override
    protected void performNeededMigrations(boolean firstInstall) {
        super.performNeededMigrations(firstInstall);
        AutoEnableNatureFeature.migration(firstInstall);
    }

    @Override
    public void start() {
        // The workspace record is written only after the base start has completed without
        // throwing.
        super.start();
        saveWorkspaceHashToPrefs();
    }

    @Override
    protected @NotNull UserNotificationRenderer getUserNotificationRenderer() {
        return renderer;
    }

    @Override
    protected void initJRebelClientAdapter() {
        EclipseJRebelClientAdapter.init();
    }

    @Override
    protected @NotNull IdeInstance createAndGetIdeInstance() {
        return new EclipseIdeInstance();
    }

    @Override
    protected void showMetricsConsentDialog(final MetricsConsent.DialogResultCallback callback) {
        // The lambda runs on the UI thread, which is why Display.getCurrent() below returns a
        // display.
        EclipseUtil.runInUiThread(() -> {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Asked again a little later while the workbench is still starting (the plug-in started before it had a window).
            if (window == null || PlatformUI.getWorkbench().isStarting()) {
                // Reschedules this whole method every 500 ms until a workbench window exists and
                // startup is over, so the callback fires only after the dialog is actually shown
                // and closed.
                Display.getCurrent().timerExec(500, () -> showMetricsConsentDialog(callback));
                return;
            }
            // Blocks until the user closes the dialog, and its boolean answer is passed on
            // unchanged.
            boolean dialogResult = MetricsConsentDialog.open(window.getShell());
            callback.onResult(dialogResult);
        });
    }

    @Override
    protected PluginLatestVersionProvider getPluginLatestVersionProvider() {
        return versionProvider;
    }

    @Override
    protected void initTimeSavedDialog() {
        // The trigger decides when to ask; this provider only moves the dialog onto the UI thread
        // and relays the answer.
        TimeSavedDialogTrigger.DialogResultProvider provider = callback -> EclipseUtil.runInUiThread(() -> {
            // With no active window the dialog opens over the active shell, if any.
            boolean dialogResult = TimeSavedDialog.open(LaunchAppUtil.getActiveWorkbenchShell());
            callback.onResult(dialogResult);
        });
        TimeSavedDialogTrigger.init(provider);
    }

    @Override
    protected void startFrameworkDetection() {
        new HybrisDetectionFeature().startHybrisRebelXmlExclusionDetection();
    }

    @Override
    protected void startProjectPathListener() {
        new EclipseProjectPathListener().startListener();
    }

    @Override
    protected void initLicenseNotifier() {
        //Eclipse has its own notifier
    }

    /**
     * Keeps a map from workspace location hash to last-used time in milliseconds, with one entry
     * per workspace.
     */
    private void saveWorkspaceHashToPrefs() {
        // Workspaces without Java projects are not recorded at all.
        if (EclipseUtil.getWorkspaceJavaProjectsCount() == 0) {
            return;
        }

        PreferencesWrapper prefs = PreferencesWrapper.getInstance();
        StringPreference stringPref = prefs.getStringPref("ide.eclipse.workspace.count", "");
        Map<String, Long> workspacesLastUsed = WorkspaceCountPreferenceUtil.parseWorkspacesLastUsed(stringPref.getValue());
        // A new hash adds an entry, and a known one gets its time overwritten. For example, a
        // stored map {h1=t1} becomes {h1=t1, h2=now} when workspace h2 opens, and becomes {h1=now}
        // when h1 opens again.
        workspacesLastUsed.put(EclipseMetricsUtil.getWorkspaceLocationHash(), System.currentTimeMillis());
        // Written back under the same key it was read from, so the next start parses the updated
        // map.
        prefs.getPrefs().put("ide.eclipse.workspace.count", WorkspaceCountPreferenceUtil.convertWorkspacesLastUsedToString(workspacesLastUsed));
    }
}
