package org.zeroturnaround.eclipse.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Headless application that runs every *Test class of this fragment with JUnit 5 inside the host, writes JUnit XML
 * reports to the folder in system property host.test.reports and exits with 1 when a test fails or none ran.
 */
public class HostTestRunner implements IApplication {

  public Object start(IApplicationContext context) throws Exception {
    Bundle bundle = FrameworkUtil.getBundle(getClass());
    List<DiscoverySelector> selectors = new ArrayList<>();
    Enumeration<URL> entries = bundle.findEntries("org/zeroturnaround/eclipse/tests", "*Test.class", true);
    while (entries != null && entries.hasMoreElements()) {
      String path = entries.nextElement().getPath();
      selectors.add(DiscoverySelectors.selectClass(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.'))));
    }
    // The engines are found through the context class loader.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    Path reports = Files.createDirectories(Paths.get(System.getProperty("host.test.reports", "target/host-test-reports")));
    PrintWriter out = new PrintWriter(System.out, true);
    SummaryGeneratingListener listener = new SummaryGeneratingListener();
    LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(),
        listener, new LegacyXmlReportGeneratingListener(reports, out));
    TestExecutionSummary summary = listener.getSummary();
    summary.printFailuresTo(out, 30);
    long failed = summary.getTotalFailureCount();
    out.printf("Tests run: %d, Failures: %d, Errors: 0, Skipped: %d%n", summary.getTestsStartedCount(), failed,
        summary.getTestsSkippedCount());
    out.printf("%d passed, %d failed%n", summary.getTestsSucceededCount(), failed);
    return failed == 0 && summary.getTestsSucceededCount() > 0 ? EXIT_OK : Integer.valueOf(1);
  }

  public void stop() {
  }
}
