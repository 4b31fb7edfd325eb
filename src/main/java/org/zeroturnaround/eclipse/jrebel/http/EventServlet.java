/*
 * Turns HTTP requests into desktop notification popups. GET and POST both read the title, message
 * and level parameters, decode the message and, when popups are enabled and a message is present,
 * pass a DynamicNotification to NotificationManager on the SWT display thread.
 */
package org.zeroturnaround.eclipse.jrebel.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.notifications.NotificationManager;

public class EventServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final RebelLog log = RebelLog.getInstance(EventServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String title = req.getParameter("title");
        String message = req.getParameter("message");
        String levelStr = req.getParameter("level");
        // The raw parameter, which may be null when absent, goes straight to fromString.
        final DynamicNotification.Level level = DynamicNotification.Level.fromString(levelStr);
        try {
            if (message != null) {
                // The container has already decoded parameters once, so this second pass turns any
                // remaining "+" into a space; the title gets no second pass.
                message = URLDecoder.decode(message, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // nothing to do
        }
        log.debug("Received rebel notification: title={}, message={}, level={}", title, message, level);
        if (NotificationManager.popupsEnabled()) {
            if (message != null) {
                log.debug("Displaying notification");
                final DynamicNotification dynamicNotification = new DynamicNotification(title, message, level);
                // SWT widgets must be touched on the UI thread; asyncExec queues the call without
                // blocking this request thread.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        NotificationManager.notify(dynamicNotification);
                    }
                });
            } else {
                log.debug("Popups are enabled, but message is NULL!");
            }
        } else {
            log.debug("Notifications are disabled");
        }
        // Nothing is written, so the client gets an empty body with the default status.
        resp.getWriter().flush();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST parameters are read the same way as GET ones.
        doGet(req, resp);
    }

}
