/*
 * Source provider exposing one boolean workbench variable, keyed by STATE_ID, that is true only
 * when the latest licensing status is non-null and valid. The constructor seeds it from the
 * Watcher's last status. setStatus recomputes it and fires a source change so expressions reading
 * the variable are re-evaluated. createLicenseChangeListener builds a Watcher listener that moves
 * each status update onto the UI thread and looks up the registered provider through the active
 * window's ISourceProviderService before passing the status on.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.sourceproviders;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.ISourceProviderService;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ActivationState extends AbstractSourceProvider {

    static final Log log = Log.getInstance(ActivationState.class);

    public static final String STATE_ID = "org.zeroturnaround.eclipse.jrebel.remoting.license";

    /**
     * Cached result of isValidLicense; read by getCurrentState and sent out by setStatus.
     */
    private boolean enabled;

    public ActivationState() {
        updateLicenseStatus(Watcher.getInstance().getLastLicensingStatus());
    }

    @Override
    public void dispose() {
        // don't need to do anything
    }

    @Override
    public Map<String, Boolean> getCurrentState() {
        // A new map on each call, holding only the STATE_ID entry.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(STATE_ID, enabled);
        return map;
    }

    @Override
    public String[] getProvidedSourceNames() {
        return new String[]{STATE_ID};
    }

    public final void setStatus(LicensingStatus status) {
        updateLicenseStatus(status);
        log.trace("Setting ActivationState ({}) status to {}", this, enabled);
        // Notifies the workbench so that enablement expressions keyed on STATE_ID pick up the new
        // value.
        fireSourceChanged(ISources.WORKBENCH, STATE_ID, enabled);
    }

    /**
     * Returns the provider instance the workbench registered for STATE_ID rather than creating
     * one, so state set on it is visible to the workbench.
     */
    public static ActivationState getInstance() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        ISourceProviderService sourceProviderService = window.getService(ISourceProviderService.class);
        return (ActivationState) sourceProviderService.getSourceProvider(ActivationState.STATE_ID);
    }

    public void updateStatus() {
        setStatus(Watcher.getInstance().getLastLicensingStatus());
    }

    private void updateLicenseStatus(LicensingStatus status) {
        this.enabled = isValidLicense(status);
        log.info("updateLicenseStatus() - status=" + status + " valid=" + this.enabled);
    }

    private static boolean isValidLicense(LicensingStatus status) {
        // A null status counts as not licensed.
        return status == null ? false : status.isValid();
    }

    public static Watcher.Listener createLicenseChangeListener() {
        return new Watcher.Listener() {

            @Override
            public void licenseStatusChanged(final LicensingStatus newStatus) {
                // The update is handed to the UI thread, where the active window lookup and the
                // source change notification run.
                EclipseUtil.runInUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ActivationState instance = getInstance();
                        // When no provider is registered for STATE_ID, the update is only logged
                        // and dropped.
                        if (instance == null) {
                            log.warn("{} instance could not be found!", ActivationState.class.getSimpleName());
                        } else {
                            instance.setStatus(newStatus);
                        }
                    }
                });
            }
        };
    }

}
