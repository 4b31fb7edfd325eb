package org.zeroturnaround.eclipse.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.zeroturnaround.eclipse.notifications.EclipseRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

/**
 * Headless application that runs every *Test class of this fragment with JUnit 5 inside the host (the *UITest classes
 * inside a running workbench), writes JUnit XML reports to the folder in system property host.test.reports and exits
 * with 1 when a test fails or none ran.
 */
public class HostTestRunner implements IApplication {

  public Object start(IApplicationContext context) throws Exception {
    Bundle bundle = FrameworkUtil.getBundle(getClass());
    List<DiscoverySelector> selectors = new ArrayList<>(), uiSelectors = new ArrayList<>();
    Enumeration<URL> entries = bundle.findEntries("org/zeroturnaround/eclipse/tests", "*Test.class", true);
    while (entries != null && entries.hasMoreElements()) {
      String path = entries.nextElement().getPath();
      if (!path.contains(System.getProperty("host.test.filter", ""))) continue;
      (path.endsWith("UITest.class") ? uiSelectors : selectors)
          .add(DiscoverySelectors.selectClass(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.'))));
    }
    // The engines are found through the context class loader.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    Path reports = Files.createDirectories(Paths.get(System.getProperty("host.test.reports", "target/host-test-reports")));
    PrintWriter out = new PrintWriter(System.out, true);
    List<TestExecutionSummary> summaries = new ArrayList<>();
    if (!selectors.isEmpty()) summaries.add(run(selectors, reports, out));
    if (!uiSelectors.isEmpty()) {
      // The plug-in's start job (run when this class loaded) may have made a display on its worker thread, as no workbench
      // had one yet: it is disposed there, so that the workbench's display belongs to this thread. A later call from
      // another worker may make a new one before this thread asks again; that one is disposed in turn. Popups wait
      // meanwhile, as their thread is no worker: a display made there could not be disposed.
      CountDownLatch handedOver = new CountDownLatch(1);
      UserNotificationRenderer renderer = new EclipseRenderer();
      UserNotifications.getInstance().setRenderer((source, notification) -> {
        try {
          handedOver.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        renderer.renderNotification(source, notification);
      });
      for (int i = 0; i < 500 && !defaultDisplayOwnedHere(); i++) {
        Display made = Display.getDefault();
        // Each job holds its worker a while, so that the next ones go to the others.
        Job.create("dispose display", m -> {
          if (Display.getCurrent() != made) LockSupport.parkNanos(200_000_000L);
          // Its pending runnables fail without a workbench; the display is disposed all the same.
          else while (!made.isDisposed()) try { made.dispose(); } catch (RuntimeException e) { }
        }).schedule();
        Thread.sleep(20);
      }
      Display display = Display.getDefault();
      handedOver.countDown();
      UserNotifications.getInstance().setRenderer(renderer);
      // *UITest classes run inside a real workbench, on a background thread that starts with it (a dialog the plug-in opens
      // while the first window opens waits for their answer), then it closes.
      PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
        public String getInitialWindowPerspectiveId() {
          return "org.eclipse.ui.resourcePerspective";
        }

        public void preStartup() {
          Thread runner = new Thread(() -> {
            Thread.currentThread().setContextClassLoader(HostTestRunner.class.getClassLoader());
            try {
              summaries.add(run(uiSelectors, reports, out));
            } finally {
              display.asyncExec(() -> getWorkbenchConfigurer().getWorkbench().close());
            }
          }, "UI tests");
          runner.setDaemon(true);
          runner.start();
        }
      });
      display.dispose();
    }
    long failed = 0, succeeded = 0, started = 0, skipped = 0;
    for (TestExecutionSummary summary : summaries) {
      summary.printFailuresTo(out, 30);
      failed += summary.getTotalFailureCount();
      succeeded += summary.getTestsSucceededCount();
      started += summary.getTestsStartedCount();
      skipped += summary.getTestsSkippedCount();
    }
    out.printf("Tests run: %d, Failures: %d, Errors: 0, Skipped: %d%n", started, failed, skipped);
    out.printf("%d passed, %d failed%n", succeeded, failed);
    return failed == 0 && succeeded > 0 ? EXIT_OK : Integer.valueOf(1);
  }

  private static TestExecutionSummary run(List<DiscoverySelector> selectors, Path reports, PrintWriter out) {
    SummaryGeneratingListener listener = new SummaryGeneratingListener();
    LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(),
        listener, new LegacyXmlReportGeneratingListener(reports, out));
    return listener.getSummary();
  }

  private static boolean defaultDisplayOwnedHere() {
    try {
      return Display.getDefault().getThread() == Thread.currentThread();
    } catch (SWTException disposed) {
      return false;
    }
  }

  public void stop() {
  }
}
