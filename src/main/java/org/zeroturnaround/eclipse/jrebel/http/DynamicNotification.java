/*
 * Shows a popup notification whose body is an SWT Link, so the message may hold clickable anchors.
 * The severity level picks the background colors, and equality of class, title, message and level
 * decides isSameAs. A click on an anchor is routed by its text: two fixed values run the license
 * activation command, one opens the config page's advanced page, any other value is opened as a
 * browser link, and the popup then closes.
 */
package org.zeroturnaround.eclipse.jrebel.http;

import java.util.Locale;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.notifications.PopupNotification;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;

public class DynamicNotification extends PopupNotification {
    public enum Level {
        INFO, WARN, ERROR;

        /**
         * Null and any unknown text give INFO; matching ignores case, so "warn" gives WARN and
         * "debug" gives INFO.
         */
        public static Level fromString(String levelStr) {
            if (levelStr == null) {
                return INFO;
            }

            // Locale.ENGLISH keeps upper-casing independent of the default locale.
            String level = levelStr.toUpperCase(Locale.ENGLISH);

            if (ERROR.name().equals(level)) {
                return ERROR;
            } else if (WARN.name().equals(level)) {
                return WARN;
            } else {
                return INFO;
            }
        }
    }

    private static final RebelLog log = RebelLog.getInstance(DynamicNotification.class);

    private final String title;
    private final String message;
    private final Level level;
    private final ImageDescriptor image;

    /**
     * No icon, a display time of 10000 ms and a dimmed time of 8000 ms.
     */
    public DynamicNotification(String title, String message, Level level) {
        this(title, message, level, null, 10000, 8000);
    }

    public DynamicNotification(String title, String message, Level level, ImageDescriptor image, long displayTimeInMillis, long displayDimmedTimeInMillis) {
        // A null title is replaced, so title is never null and isSameAs can call title.equals on
        // it.
        this.title = title != null ? title : "JRebel Notification";
        this.message = message;
        this.level = level;
        this.image = image;
        // These timing fields are inherited from PopupNotification and hold int, so the long
        // arguments are narrowed.
        this.displayTimeInMillis = (int) displayTimeInMillis;
        this.displayDimmedTimeInMillis = (int) displayDimmedTimeInMillis;
        log.trace(" ********* total time " + displayTimeInMillis);
        log.trace(" ********* dimmed time  " + displayDimmedTimeInMillis);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ImageDescriptor getTitleIcon() {
        return image;
    }

    @Override
    protected void setBackgroundGradient(final GC gc) {
        // WARN sets the same pale yellow as both colors, INFO keeps the superclass gradient, and
        // ERROR as well as a null level fall to the reddish pair.
        if (level == Level.WARN) {
            gc.setBackground(registryColor("warn", 255, 255, 225));
            gc.setForeground(registryColor("warn", 255, 255, 225));
        } else if (level == Level.INFO) {
            super.setBackgroundGradient(gc);
        } else {
            gc.setBackground(registryColor("errorBackground", 243, 189, 177));
            gc.setForeground(registryColor("errorForeground", 249, 231, 226));
        }
    }

    @Override
    protected boolean isSameAs(PopupNotification other) {
        // Exact class match, so a subclass instance is never the same as this one.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        DynamicNotification o = (DynamicNotification) other;
        // String.valueOf turns a null message into "null", so two null messages compare equal
        // without a null check.
        return title.equals(o.title) && String.valueOf(message).equals(String.valueOf(o.message)) && level == o.level;
    }

    @Override
    public Control createContentArea(final Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout containerLayout = new GridLayout(1, false);
        container.setLayout(containerLayout);

        // Link parses <a> anchors in the message; a click reports the anchor's href, or its text
        // when it has none, as e.text.
        Link messageLink = new Link(container, SWT.NONE);
        messageLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        messageLink.setText(message);
        messageLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSelection(e);
            }
        });

        return container;
    }

    private void handleSelection(final SelectionEvent e) {
        if ("openAdvancedPage".equals(e.text)) {
            JRebelConfigCenterProxy.openConfigCenterAdvancedPage();
        } else if ("openLicenseActivation".equals(e.text) || "openLicenseActivationEnterLicense".equals(e.text)) {
            // The command runs later on the UI thread; only the enter-license variant passes an
            // Event carrying that marker text, the other passes null.
            final IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    try {
                        Event event = null;
                        if ("openLicenseActivationEnterLicense".equals(e.text)) {
                            event = new Event();
                            event.text = "openLicenseActivationEnterLicense";
                        }
                        handlerService.executeCommand("org.zeroturnaround.eclipse.commands.activateJRebelPopup", event);
                    } catch (Exception e) {
                        RebelLog.log(e);
                    }
                }
            });
        } else {
            // Every other link text is treated as an address for the browser.
            BrowserUtil.silentOpenLink(e.text);
        }
        // Reached for every link, so the popup closes even before the queued command has run.
        close();
    }
}
