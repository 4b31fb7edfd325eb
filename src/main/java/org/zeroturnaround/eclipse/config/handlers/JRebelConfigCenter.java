/*
 * Drives the JRebel configuration perspective and its view in the workbench. Each opening path
 * first closes the intro screen, then shows the config perspective in a given or the active
 * window. It then finds the config view in the active page and tells it which page to show,
 * skipping that step if the view is absent. Most methods touch workbench state directly; isOpen
 * instead runs its check on the UI thread, and open schedules its work there.
 */
package org.zeroturnaround.eclipse.config.handlers;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigView;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenario;

/**
 * Handling JRebel config center opening from ide.
 */
public class JRebelConfigCenter {

  private static final Log log = Log.getInstance(JRebelConfigCenter.class);

  /**
   * Tears down the existing config perspective and view first, then hands openOverview to the UI
   * thread through EclipseUtil.
   */
  public static void open() {
    //deactivate JRebel config perspective if it is active
    JRebelConfigPerspective.deactivateIfActive();
    JRebelConfigView.hideViewIfPresented();
    
    //perform opening of view in ui thread
    EclipseUtil.runInUiThread(() -> openOverview());
  }
  
  /**
   * Method is used to open {@link JRebelConfigView} on activation tab.
   * This method is only called from ui thread.
   */
  public static void openActivation() {
    closeIntroIfOpen();
    
    // The perspective is shown before the lookup because getConfigView searches only the active
    // page of the active window.
    openConfigPerspective();
    JRebelConfigView configView = getConfigView();
    if (configView != null) {
      configView.openPageActivation();
    }
  }
  
  /**
   * Method is used to open {@link JRebelConfigView} on advanced tab.
   * This method is only called from ui thread.
   */
  public static void openAdvanced() {
    closeIntroIfOpen();
    
    openConfigPerspective();
    JRebelConfigView configView = getConfigView();
    if (configView != null) {
      configView.openPageAdvanced();
    }
  }
  
  /**
   * Method is used to open {@link JRebelConfigView} on overview tab.
   * This method is only called from ui thread.
   */
  public static void openOverview() {
    closeIntroIfOpen();
    
    // Read before the perspective is shown, since showing it makes isOpen report true; only when
    // the perspective was already active is the view told to switch back to the overview page.
    boolean wasOpen = isOpen();
    openConfigPerspective();
    JRebelConfigView configView = getConfigView();
    if (wasOpen && configView != null) {
      configView.openPageOverview();
    }
  }
  
  public static void openStartup(IWorkbenchWindow window) {
    openPage(Pages.PAGE_STARTUP, window);
  }

  public static void openProjects() {
      openPage(Pages.PAGE_PROJECTS, (IWorkbenchWindow) null);
    }

  public static void openRemoteServers(Boolean openDialogAutomatically) {
    openPage(Pages.PAGE_REMOTE_SERVERS, null, openDialogAutomatically);
  }

  /**
   * A null argument resolves to the IWorkbenchWindow overload as the more specific type, so the
   * startup page opens with no scenario in the active window.
   */
  public static void openStartup() {
      openStartup(null);
    }

  public static void openStartup(Object scenario) {
    openPage(Pages.PAGE_STARTUP, null, scenario);
  }

  private static void openPage(Pages page, IWorkbenchWindow window) {
      openPage(page, window, null);
    }

  /**
   * The cookie's type depends on the page: a StartupScenario or null for startup, a Boolean or
   * null for remote servers, and it is ignored for projects.
   */
  private static void openPage(Pages page, IWorkbenchWindow window, Object cookie) {
    closeIntroIfOpen();

    openConfigPerspective(window);
    JRebelConfigView configView = getConfigView();
    if (configView != null) {
      switch (page) {
      case PAGE_STARTUP:
          configView.openPageStartup((StartupScenario) cookie);
          break;
      case PAGE_PROJECTS:
          configView.openPageProjects();
          break;
      case PAGE_REMOTE_SERVERS:
          configView.openPageRemoteServers((Boolean) cookie);
          break;
      }
    }
  }
  
  public static boolean isOpen() {
    // The holder lets the lambda pass its result back; syncExec blocks until the check has run on
    // the UI thread, so the value is set before it is read.
    AtomicBoolean open = new AtomicBoolean(false);
    Display.getDefault().syncExec(() -> open.set(isOpenInUiThread()));
    return open.get();
  }
  
  private static boolean isOpenInUiThread() {
    // Any failure, such as a missing active window, page or perspective, is logged and counted as
    // not open.
    try {
      String perspId = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
      return "org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective".equals(perspId);
    } catch (Exception e) {
      log.error("Could not detect if config view was open", e);
      return false;
    }
  }
  
  private static void closeIntroIfOpen() {
    IIntroManager introManager = PlatformUI.getWorkbench().getIntroManager();
    IIntroPart intro = introManager.getIntro();
    if (intro != null) {
      introManager.closeIntro(intro);
    }
  }
  
  private static JRebelConfigView getConfigView() {
    IViewPart view = PlatformUI
        .getWorkbench()
        .getActiveWorkbenchWindow()
        .getActivePage()
        .findView("org.zeroturnaround.eclipse.config.ui.JRebelConfigView");

    // Returns null when the view is not in the active page or has another type; callers then skip
    // the page switch.
    if (view instanceof JRebelConfigView) {
      return (JRebelConfigView) view;
    } else {
      return null;
    }
  }
  
  private static void openConfigPerspective() {
    openConfigPerspective(null);
  }

  private static void openConfigPerspective(IWorkbenchWindow window) {
    if (window == null) {
        window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }
    // A WorkbenchException is logged and not rethrown, so callers still go on to look up the view,
    // which may then be absent.
    try {
      PlatformUI.getWorkbench().showPerspective("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective", window);
    } catch (WorkbenchException e) {
      log.error(e);
    }
  }
  
  public static void closeConfigPerspective() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null) {
      IWorkbenchPage page = window.getActivePage();
      if (page != null) {
        final IPerspectiveDescriptor perspective = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective");
        // Parts are saved and the page itself stays open; only the perspective is closed.
        page.closePerspective(perspective, true /*saveParts*/, false /*closePage*/);
      }
    }
  }
  
  private static enum Pages {
    PAGE_STARTUP,
    PAGE_PROJECTS,
    PAGE_REMOTE_SERVERS
  }
}
