/*
 * Keeps a static list of popup shells and stacks them upward from the bottom-right corner of the
 * workbench window, running each popup's timeline of fade in, display and fade out. The public
 * notify methods move to the UI thread. They can skip a popup when a matching one is already open,
 * then create its shell, add it to activeShells sorted by the popup's weight, and reposition the
 * whole stack. The first parent window seen gets resize and move listeners so the stack follows
 * it. Closing frees the popup's resources and shell; a dispose listener also drops shells that are
 * closed in other ways.
 */
package org.zeroturnaround.eclipse.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.eclipse.ui.FadeUtil;
import org.zeroturnaround.eclipse.ui.NamedShellListener;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class NotificationManager {

  private static final Log log = Log.getInstance(NotificationManager.class);
  
  /**
   * Passed as the tick interval to every FadeUtil call below.
   */
  private static final int  FADE_TIMER     = 50; // ms

  /**
   * Alpha amounts handed to FadeUtil; fading in uses a larger amount than fading out.
   */
  private static final int  FADE_IN_STEP   = 30;
  private static final int  FADE_OUT_STEP  = 8;
  // What is the opacity when faded
  private static final int  MID_ALPHA      = 176;
  // What is the opacity when full
  private static final int  FINAL_ALPHA    = 225;

  /**
   * Shells of shown popups, kept sorted by PopupNotification.compareTo; the last element is placed
   * lowest on screen and earlier ones stack above it. The notify entry points reach it through
   * EclipseUtil.runInUiThread.
   */
  private static final List<Shell> activeShells = new ArrayList<Shell>();

  /**
   * Parent window whose resize and move events restack the popups; set once by setParentShell.
   */
  private static Shell parentShell = null;
  

  /**
   * Frees the popup's own resources before its shell; removing the shell here and again in its
   * dispose listener is harmless. The remaining popups are not restacked, which the timed path
   * does afterwards.
   */
  public static void close( final PopupNotification dialog ) {
    dialog.dispose();
    Shell shell = dialog.getShell();
    activeShells.remove( shell );
    shell.dispose();
  }

  /**
   * Closes every open popup whose class is dialogClass or a subclass and returns true if at least
   * one was closed. It runs on the calling thread and does not restack the rest.
   */
  public static boolean closeIfOpen(final Class<? extends PopupNotification> dialogClass) {
    List<PopupNotification> toClose = new ArrayList<PopupNotification>();
    for (PopupNotification n : getOpenNotifications()) {
      if (dialogClass.isAssignableFrom(n.getClass())) {
        toClose.add(n);
      }
    }

    for (PopupNotification n : toClose) {
      close(n);
    }

    return !toClose.isEmpty();
  }

  /**
   * The same setting is checked again in notifyInternal, so a popup is dropped there even if a
   * caller skips this check.
   */
  public static boolean popupsEnabled() {
    return JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled();
  }

  /**
   * Shows the dialog unless a popup of dialogClass (or a subclass) is already open.
   */
  public static void notifyIfNotOpen(final Class<? extends PopupNotification> dialogClass, final PopupNotification dialog) {
    // The scan runs inside the UI runnable right before showing, so it sees shells added by
    // earlier runnables.
    EclipseUtil.runInUiThread(() -> {
      for (PopupNotification n : getOpenNotifications()) {
        if (dialogClass.isInstance(n)) {
          return;
        }
      }
      notifyInternal(dialog);
    });
  }

  /**
   * Skips the popup when an open one reports isSameAs true for it; each subclass decides what
   * counts as the same.
   */
  public static void notifyIfNotOpen( final PopupNotification dialog ) {
    EclipseUtil.runInUiThread(new Runnable() {
      @Override
      public void run() {
        notifyIfNotOpenInternal(dialog);
      }
    });
  }

  /**
   * Maps each active shell to its popup through the shell's data and prunes shells that no longer
   * carry one, so every caller also cleans the list. Removal waits until after the loop because
   * activeShells is being iterated.
   */
  private static List<PopupNotification> getOpenNotifications() {
    List<Shell> invalidShells = new ArrayList<Shell>();
    List<PopupNotification> notifications = new ArrayList<PopupNotification>();
    for (Shell shell : activeShells) {
      PopupNotification n = PopupNotification.findFromShell(shell);
      if (n == null) {
        invalidShells.add(shell);
      } else {
        notifications.add(n);
      }
    }

    activeShells.removeAll(invalidShells);
    return notifications;
  }

  private static void notifyIfNotOpenInternal(PopupNotification dialog) {
    for (PopupNotification n : getOpenNotifications()) {
      if (n.isSameAs(dialog)) {
        return;
      }
    }

    notifyInternal(dialog);
  }

  /**
   * Does nothing when the workbench has no active window.
   */
  private static void positionNotificationsOnMain() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window == null)
      return;
    positionNotifications(window.getShell());
  }

  /**
   * Walks the shells bottom-up, each placed above the ones before it. A shell whose top would fall
   * above y 0 is disposed and dropped from activeShells (not from the copy being walked). Example:
   * window y 0, height 1000, popups 100 high: first at 1000-100-28-8 = 864, second at 764.
   */
  private static void positionNotifications(Shell mainShell) {
    printActiveShells();
    if (!activeShells.isEmpty()) {
      List<Shell> shells = new ArrayList<Shell>(activeShells);
      Collections.reverse(shells);
      int heightOffset = 0;
      for (Shell shell : shells) {
        Point curLoc = calcShellPosition(mainShell, shell, heightOffset);
        if (curLoc.y < 0) {
          activeShells.remove(shell);
          shell.dispose();
        } else {
          shell.setLocation(curLoc);
          heightOffset += shell.getSize().y + 0;
        }
      }
    }
  }

  /**
   * Horizontal example: window x 0, width 1200, popup 350 wide gives 1200-350-2-8 = 840. Maximized
   * windows on Linux get 28 more pixels of lift.
   */
  private static Point calcShellPosition(Shell mainShell, Shell shell, int heightOffset) {
    Rectangle clientArea = mainShell.getBounds();
    int startX = clientArea.x + clientArea.width - shell.getSize().x - 2;
    int startY = clientArea.y + clientArea.height - shell.getSize().y - 28 /* task bar */;
    startY -= heightOffset;
    startX -= 8;
    startY -= 8;
    if (mainShell.getMaximized() && EnvironmentUtil.isLinux()) {
      startY -= 28;
    }

    return new Point(startX, startY);
  }

  /**
   * Only the first shell passed in is kept; later parents are ignored, and its listeners restack
   * against that first shell.
   */
  private synchronized static void setParentShell(final Shell shell) {
    if (parentShell == null) {
      parentShell = shell;
      parentShell.addListener(SWT.Resize, event -> {
        positionNotifications(parentShell);
      });
      parentShell.addListener(SWT.Move, event -> {
        positionNotifications(parentShell);
      });
    }
  }

  /**
   * Shows even when an equal popup is already open; only the enabled setting can stop it.
   */
  public static void notify( final PopupNotification dialog ) {
    EclipseUtil.runInUiThread(new Runnable() {
      @Override
      public void run() {
        notifyInternal(dialog);
      }
    });
  }

  private static void notifyInternal( final PopupNotification dialog ) {
    // Checked before createShell, so disabled notifications allocate no shell.
    if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) return;
    final Shell shell = dialog.createShell();
    final Shell parent = shell.getParent() instanceof Shell ? (Shell) shell.getParent() : null;

    // Keeps activeShells in step however the shell ends up disposed.
    shell.addListener(SWT.Dispose, new Listener() {
      @Override
      public void handleEvent(Event e) {
        activeShells.remove(shell);
      }
    });

    // don't display if no monitors available
    Monitor[] monitors = Display.getDefault().getMonitors();
    if ( monitors.length == 0 ) {
      return;
    }

    if (parent != null) {
      setParentShell(parent);
    }

    // Added and sorted before positioning, so the new popup takes its slot and pushes the others
    // up while still invisible.
    addToActiveShell(shell);
    positionNotificationsOnMain();

    // change alpha to 0 (invisible) and open dialog
    shell.setAlpha(0);
    // With a minimized parent, showing waits until it is restored; the listener removes itself
    // after the first restore.
    if (parent != null && parent.getMinimized()) {
      log.debug("parent is minimized. need to add shellListener");
      parent.addShellListener(new NamedShellListener() {
        @Override
        public void shellDeiconified(ShellEvent e) {
          if (!shell.isDisposed()) {
            log.debug("setting dialog shell visible");
            shell.setVisible(true);
          }
          parent.removeShellListener(this);
          log.trace("shellListener removed");
          super.shellDeiconified(e);
        }
      });
    } else {
      shell.setVisible(true);
    }

    // Final step shared by the timed paths: close, then restack so the remaining popups close the
    // gap.
    final Runnable closeDialog = new Runnable() {
      @Override
      public void run() {
        close( dialog );
        positionNotificationsOnMain();
      }
    };

    // Zero means no automatic close; the fade-in completion does nothing.
    if (dialog.getDisplayTimeInMillis() == 0) {
      FadeUtil.fadeIn(shell, FADE_IN_STEP, FINAL_ALPHA, FADE_TIMER, new Runnable() {
        @Override
        public void run() {

        }
      } /* do nothing */);
    } else if (dialog.getDisplayTimeInMillis() < 13000) {
      // Short display times: after the fade in, wait displayTime minus 3000 ms (never below 0),
      // then dim to MID_ALPHA and close. Example: 10000 gives a 7000 ms wait.
      FadeUtil.fadeIn(shell, FADE_IN_STEP, FINAL_ALPHA, FADE_TIMER, new Runnable() {
        @Override
        public void run() {
          Display currentDisplay = Display.getCurrent();
          currentDisplay.timerExec(Math.max(0, dialog.getDisplayTimeInMillis() - 3000), new Runnable() {
            @Override
            public void run() {
              if ( !shell.isDisposed() ) {
                FadeUtil.fadeOut(shell, FADE_OUT_STEP, MID_ALPHA, FADE_TIMER, closeDialog);
              }
            }
          });
        }
      });
    } else {
      // Long display times: full alpha for total minus dimmed time, dim to MID_ALPHA, hold for the
      // dimmed time, then fade to 0 and close. With the defaults 30000 and 8000 that is 22000 ms
      // bright, then 8000 ms dimmed.
      int fullAlphaDisplayTime = dialog.getDisplayTimeInMillis() - dialog.getDisplayDimmedTimeInMillis();
      int midAlphaDisplayTime = dialog.getDisplayDimmedTimeInMillis();
      FadeUtil.fadeIn(shell, FADE_IN_STEP, FINAL_ALPHA, FADE_TIMER, new Runnable() {
        @Override
        public void run() {
          Display currentDisplay = Display.getCurrent();

          currentDisplay.timerExec(fullAlphaDisplayTime, new Runnable() {
            @Override
            public void run() {
              // The timers fire even after the user closes the popup, so each step checks disposal
              // first.
              if ( !shell.isDisposed() ) {
                FadeUtil.fadeOut(shell, FADE_OUT_STEP, MID_ALPHA, FADE_TIMER, new Runnable() {
                  @Override
                  public void run() {
                    currentDisplay.timerExec(midAlphaDisplayTime, new Runnable() {
                      @Override
                      public void run() {
                        if ( !shell.isDisposed() ) {
                          FadeUtil.fadeOut(shell, FADE_OUT_STEP, 0, FADE_TIMER, closeDialog);
                        }
                      }
                    });
                  }
                });
              }
            }
          });
        }
      });
    }
  }

  /**
   * Orders shells by their popups' sortingWeight; null shells compare as equal.
   */
  private static final Comparator<Shell> activeShellComparator = new Comparator<Shell>() {
    @Override
    public int compare(Shell o1, Shell o2) {
      if (o1 == null || o2 == null) {
        return 0;
      }

      return PopupNotification.findFromShell(o1)
              .compareTo(PopupNotification.findFromShell(o2));
    }
  };

  /**
   * Collections.sort is stable, so popups with equal weights keep their insertion order and the
   * newest lands last, lowest on screen.
   */
  private static void addToActiveShell(final Shell shell) {
    log.trace("addToActiveShell. currently have {} shells ", activeShells.size());
    printActiveShells();
    activeShells.add(shell);
    log.trace("after adding one shell {} ", shell);
    printActiveShells();
    Collections.sort(activeShells, activeShellComparator);
    log.trace("after sorting");
    printActiveShells();
  }

  /**
   * Writes trace output only, but through getOpenNotifications it also prunes stale shells.
   */
  private static void printActiveShells() {
    for (PopupNotification n : getOpenNotifications()) {
      log.trace("shell dialog: {}", n);
    }
  }
}
