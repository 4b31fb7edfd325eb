/*
 * Finds a jrebel.jar inside the embedder bundle through the OSGi PackageAdmin service and exposes
 * it as one shared JRebel instance. The path lookup runs when the singleton is built at class
 * load, and isInstalled runs it again. Licensing calls are serialized on that instance.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.FileLocatorBackport;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class EmbeddedJRebel extends JRebel {

    private static final RebelLog log = RebelLog.getInstance(EmbeddedJRebel.class);

    private static final String EMBEDDER_BUNDLE_ID = "org.zeroturnaround.eclipse.embedder";

    private static final EmbeddedJRebel instance = new EmbeddedJRebel();

    private JRebelLicensing licensing = null;

    private EmbeddedJRebel() {
        // Failures return null after logging, so the superclass may receive a null path instead of
        // an exception.
        super(getEmbeddedJRebelPath());
    }

    protected static EmbeddedJRebel getInstance() {
        return instance;
    }

    public boolean isEmbedded() {
        return true;
    }

    @Override
    public synchronized JRebelLicensing getLicensing(JRebelConfiguration config) {
        return super.getLicensing(config);
    }

    @Override
    public synchronized JRebelLicensing getLicensing(JRebelConfiguration config, JavaVM vm) {
        return super.getLicensing(config, vm);
    }

    private static File getEmbeddedJRebelPath() {
        BundleContext bundleContext = RebelPlugin.getDefault().getBundle().getBundleContext();
        ServiceReference ref = bundleContext.getServiceReference(PackageAdmin.class.getName());
        PackageAdmin admin = (PackageAdmin) bundleContext.getService(ref);
        // A null version range matches any version, and PackageAdmin orders results highest
        // version first, so only that bundle is used.
        Bundle[] bundles = admin.getBundles(EMBEDDER_BUNDLE_ID, null);
        // The service is released right after the lookup because admin is not used later.
        bundleContext.ungetService(ref);
        if (bundles != null && bundles.length > 0) {
            try {
                File bundleFile = FileLocatorBackport.getBundleFile(bundles[0]);
                // A bundle location of /x resolves to /x/jrebel/jrebel.jar, and an unresolvable
                // location gives null.
                return (bundleFile != null ? new File(new File(bundleFile, "jrebel"), "jrebel.jar") : null);
            } catch (IOException e) {
                log.error(Messages.EmbeddedJRebel_ErrorLocatingEmbeddedJRebel, e);
                return null;
            }
        } else {
            log.error(Messages.EmbeddedJRebel_BundleNotFound);
            return null;
        }
    }

    public static boolean isInstalled() {
        // This repeats the full lookup on each call, so a missing bundle logs an error every time.
        if (getEmbeddedJRebelPath() != null) {
            return true;
        }
        return false;
    }
}
