/*
 * Shows a popup notification built from a title, a message and a severity level, and tints its
 * background by that level. The message goes into an SWT Link, so anchors in it become clickable.
 * A click goes to handleSelection, which runs the shared command handler, opens a config center
 * page, the console, the update window or an IDE command, or else opens the link target in a
 * browser, and then closes the popup. Two popups count as duplicates when title, message and level
 * match. The display time and dimmed time are written to superclass fields during construction.
 */
package org.zeroturnaround.eclipse.notifications;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.CommonCommandHandler;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class DynamicNotification extends PopupNotification {

  private static final Log log = Log.getInstance(DynamicNotification.class);

  public enum Level {
    INFO,
    WARN,
    ERROR;

    /**
     * Matching ignores case because upper-casing uses the English locale, so "warn" gives WARN
     * whatever the default locale is. Null and any unknown text, such as "warning", fall back to
     * INFO.
     */
    public static Level fromString(String levelStr) {
      if (levelStr == null) {
        return INFO;
      }
      String level = levelStr.toUpperCase(Locale.ENGLISH);
      if (Level.ERROR.name().equals(level)) {
        return ERROR;
      }
      if (Level.WARN.name().equals(level)) {
        return WARN;
      }
      return INFO;
    }
  }

  private final String title;
  private final String message;
  private final Level level;
  private final ImageDescriptor image;

  /**
   * Uses no icon, a 10 s display time and an 8 s dimmed time (1000 * 10 and 1000 * 8 ms).
   */
  public DynamicNotification(String title, String message, Level level) {
    this(title, message, level, null, 1000 * 10, 1000 * 8);
  }

  /**
   * Copies the title, body and level fields of the content; the icon and timings come from the
   * three-argument defaults.
   */
  public DynamicNotification(NotificationContent content) {
    this(content.title, content.body, content.level);
  }

  public DynamicNotification(
    String title,
    String message,
    Level level,
    ImageDescriptor image,
    long displayTimeInMillis,
    long displayDimmedTimeInMillis
  ) {
    // A null title is replaced by a fixed default title; message, level and image are kept as
    // given, including null.
    this.title = title != null ? title : "JRebel Notification";
    this.message = message;
    this.level = level;
    this.image = image;
    // The long timings are narrowed to int for the superclass fields, so values above
    // Integer.MAX_VALUE would wrap.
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
  protected void setBackgroundGradient(GC gc) {
    // WARN paints a flat pale yellow by using one color for both ends. INFO keeps the superclass
    // painting. ERROR, and any other value including null, paints a gradient between two reddish
    // tones.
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
  protected boolean isSameAs(PopupNotification obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Requires exactly the same class, so a subclass instance never matches.
    if (obj.getClass() != this.getClass()) {
      return false;
    }
    DynamicNotification other = (DynamicNotification) obj;
    // Title and message are compared null-safely. The image and timings are ignored, so popups
    // that differ only in those count as the same.
    if (StringUtils.equals(this.title, other.title) &&
        StringUtils.equals(this.message, other.message) &&
        this.level.equals(other.level)) {
      return true;
    }
    return false;
  }

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout containerLayout = new GridLayout(1, false);
    container.setLayout(containerLayout);

    Link messageLink = new Link(container, SWT.NONE);
    inheritColorsFromParent(messageLink);
    messageLink.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    // SWT Link renders <a> tags in the message as links. The selected anchor's href, or its text
    // when no href is set, arrives as the event text that handleSelection dispatches on.
    messageLink.setText(message);
    messageLink.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        handleSelection(e);
      }
    });

    return container;
  }

  private void handleSelection(SelectionEvent e) {
    // The shared handler is tried first, so it takes precedence over every local command name
    // below.
    if (CommonCommandHandler.handle(e.text)) {
      log.debug("Used {} to handle {}", CommonCommandHandler.class.getSimpleName(), e.text);

    } else if ("openAdvancedPage".equals(e.text)) {
      JRebelConfigCenterProxy.openConfigCenterAdvancedPage();

    } else if ("#options".equals(e.text)) {
      JRebelConfigCenterProxy.openConfigCenterStartupPage();

    } else if ("openRemotingServersList".equals(e.text)) {
      JRebelConfigCenterProxy.openConfigCenterRemoteServersPage(false);

    } else if ("openRemotingServers".equals(e.text)) {
      JRebelConfigCenterProxy.openConfigCenterRemoteServersPage(true);

    } else if ("openProjectListPage".equals(e.text)) {
      JRebelConfigCenterProxy.openConfigCenterProjectsPage();

    } else if ("openJRebelConsole".equals(e.text)) {
      ConsoleLog.open();

    } else if ("openUpdatePageRelease".equals(e.text)) {
      EclipseUtil.openUpdateWindow();

    } else if ("openUpdatePageNightly".equals(e.text)) {
      // Opens a fixed update-site address in the browser rather than the IDE update window.
      BrowserUtil.silentOpenLink("http://updates.example/update-site/");

    } else if ("openLicenseActivation".equals(e.text) || "openLicenseActivationEnterLicense".equals(e.text)) {
      // Only the enter-license variant passes an Event carrying its own name, which lets the
      // command tell the two cases apart; the plain variant passes null.
      Event event = null;
      if ("openLicenseActivationEnterLicense".equals(e.text)) {
        event = new Event();
        event.text = "openLicenseActivationEnterLicense";
      }
      EclipseUtil.runCommand("org.zeroturnaround.eclipse.commands.activateJRebelPopup", event);

    } else if ("openSetupGuide".equalsIgnoreCase(e.text)) {
      EclipseUtil.runCommand("org.zeroturnaround.eclipse.commands.openSetupGuide", null);

    } else if ("openSupportDialog".equals(e.text)) {
      EclipseUtil.runCommand("org.zeroturnaround.eclipse.commands.jrebelSupportPopup", null);

    } else {
      // Any text that matches no command name is treated as a link target, processed for tracking
      // and opened in the browser.
      BrowserUtil.silentOpenLink(WebLink.processTrackingUrl(e.text));

    }
    // Runs after every branch that returns normally, so each link click closes the popup.
    close();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
      .append("title", title)
      .append("message", message)
      .append("level", level)
      .append("image", image)
      .toString();
  }

}
