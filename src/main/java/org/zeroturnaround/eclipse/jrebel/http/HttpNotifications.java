package org.zeroturnaround.eclipse.jrebel.http;

import java.net.BindException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.http.jetty.JettyConfigurator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.http.HttpService;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public class HttpNotifications {

    private static final RebelLog log = RebelLog.getInstance(HttpNotifications.class);

    private static final String SERVER_ID = "jrebel-notifications";
    /**
     * Matches the other.info value put into the server settings, so only this server's HttpService
     * is picked.
     */
    private static final String HTTP_SERVICE_FILTER = "(other.info=org.zeroturnaround.eclipse)";

    private static final AtomicInteger port = new AtomicInteger(-1);

    public static void startServer() {
        try {
            ensureHttpRegistry();

            // 0 asks Jetty for any free port.
            Integer desiredPort = 0;

            try {
                String confValue = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
                if (confValue != null && confValue.length() > 0) {
                    desiredPort = new URL(confValue).getPort();
                    if (desiredPort == -1) {
                        desiredPort = new URL(confValue).getDefaultPort();
                    }
                    if (desiredPort == -1) {
                        desiredPort = 0;
                    }
                }
            } catch (MalformedURLException e) {
                log.warn("Cannot parse port from rebel.notification.url", e);
            }

            log.debug("Starting JRebel Notification server on port " + desiredPort);

            Hashtable<String, Object> dict = new Hashtable<String, Object>();
            dict.put("http.port", desiredPort);
            dict.put("http.host", "127.0.0.1");
            dict.put("context.path", "/jrebel");
            dict.put("other.info", "org.zeroturnaround.eclipse");

            try {
                JettyConfigurator.startServer(SERVER_ID, dict);
            } catch (ConfigurationException e) {
                log.debug("got ConfigurationException" + e);
                log.debug("cause: " + e.getCause());
                // Only a bind failure on a fixed port is retried, with 0; otherwise the exception
                // reaches the outer catch and is logged.
                if (desiredPort != 0 && e.getCause() instanceof BindException) {
                    dict.put("http.port", 0);
                    JettyConfigurator.startServer(SERVER_ID, dict);
                } else {
                    throw e;
                }
            }

            // Reading the port back is needed when 0 was asked for, since the bound port is then
            // only known from the service registration.
            fetchJettyPort();
        } catch (Throwable e) {
            log.error("Unable to start the HTTP service for listening to JRebel notifications.", e);
        }
    }

    public static void stopServer() {
        try {
            JettyConfigurator.stopServer(SERVER_ID);
        } catch (Exception e) {
            log.error(e);
        }
    }

    public static String getNotificationUrl() {
        return "http://127.0.0.1:" + port + "/jrebel/notifications";
    }

    /**
     * Starts the HTTP registry bundle if it is resolved but not yet started.
     */
    private static void ensureHttpRegistry() {
        Bundle bundle = Platform.getBundle("org.eclipse.equinox.http.registry");
        // Only a RESOLVED bundle is started; START_TRANSIENT keeps the start from being recorded
        // for the next framework launch.
        if (bundle.getState() == Bundle.RESOLVED) {
            try {
                bundle.start(Bundle.START_TRANSIENT);
            } catch (BundleException e) {
                log.error(e);
            }
        }
    }

    private static void fetchJettyPort() throws InvalidSyntaxException {
        BundleContext bundleContext = RebelPlugin.getDefault().getBundle().getBundleContext();
        ServiceReference[] refs = bundleContext.getServiceReferences(HttpService.class.getName(), HTTP_SERVICE_FILTER);
        // The first matching reference is used; its http.port property is a String here and is
        // parsed to an int.
        String httpPort = (String) refs[0].getProperty("http.port");
        port.set(Integer.parseInt(httpPort));
        log.debug("Listening to JRebel notifications at " + getNotificationUrl());
    }
}
