/*
 * Starts the services stub with a data folder where it stores each upload as numbered files, and
 * points the client at it through rebel.services.url. It also installs a watcher whose last status
 * is an invalid licence holding a uid and an email. Support uploads are checked by opening the
 * stored zip, and metrics and NPS reports by reading the stored request bodies. Consent state and
 * the watcher are reset after all tests.
 */
package org.zeroturnaround.jrebel.client.metrics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.testsupport.StandIn;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;

/**
 * Support ticket upload, usage metrics under each consent and the NPS score, against the services
 * stand-in.
 */
class SupportAndMetricsTest {

  static {
    StandIn.useTempHome();
  }

  private static StandIn stub;
  private static Path data;
  private static String url;

  @BeforeAll
  static void start() throws Exception {
    data = Files.createTempDirectory("services-data");
    stub = new StandIn("stubs/services/ServicesStub.java", data.toString());
    url = "http://127.0.0.1:" + stub.port;
    System.setProperty("rebel.services.url", url);
    // A licence (not valid) that carries user data, as the watcher last saw it.
    Licensing.SDKLicenseInfo info = (Licensing.SDKLicenseInfo) Proxy.newProxyInstance(SupportAndMetricsTest.class.getClassLoader(),
        new Class<?>[] { Licensing.SDKLicenseInfo.class }, (p, m, a) -> m.getName().equals("getUid") ? "U-1"
            : m.getName().equals("getEMail") ? "user@example.com" : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
    LicensingStatus status = new LicensingStatus(info, "expired");
    // The watcher is disposed and re-created with a supplier of a proxy licensing object. Its
    // getLicensingStatus returns the status built above, and it answers false or null for anything
    // else.
    Watcher.dispose();
    Watcher.init(() -> (JRebelLicensing) Proxy.newProxyInstance(SupportAndMetricsTest.class.getClassLoader(), new Class<?>[] { JRebelLicensing.class },
        (p, m, a) -> m.getName().equals("getLicensingStatus") ? status : m.getReturnType() == boolean.class ? false : null));
    // Recording the status as the last one seen is what lets personal metrics and NPS reports
    // carry U-1 and the email.
    Watcher.gotSomeLicensingStatus(status);
  }

  @AfterAll
  static void stop() throws Exception {
    stub.close();
    System.clearProperty("rebel.services.url");
    MetricsConsent.setState(null);
    Watcher.dispose();
  }

  /**
   * Counts the files in the folder for that kind and reads 1.txt up to that count, in order; a
   * missing folder gives an empty list.
   */
  private static List<String> received(String kind) throws Exception {
    File[] files = data.resolve(kind).toFile().listFiles();
    List<String> result = new ArrayList<>();
    for (int i = 1; files != null && i <= files.length; i++) {
      result.add(Files.readString(data.resolve(kind).resolve(i + ".txt")));
    }
    return result;
  }

  private static void sendMetrics() throws Exception {
    IdeMetricsInstance.getInstance().sendMessage((info, user, jrebel) -> new ReportMessage(MessageType.IdeAgentConfig, info).add("agent", "bundled"));
    // Waits on a no-op task submitted to the same scheduler after the send; the test relies on the
    // send having run by the time that task completes.
    SharedScheduler.getExecutor().submit(() -> null).get();
  }

  @Test
  void supportTicketIsUploadedWithinLimits() throws Exception {
    File log = Files.writeString(Files.createTempFile("jrebel", ".log"), "log line").toFile();
    List<String> stages = new ArrayList<>();
    // The 6000-character comment must arrive cut to 5000 characters. The padded email must have
    // its leading space stripped and be cut to 254 characters. The missing log file must be
    // skipped, so the zip holds three entries.
    SupportFormData form = new SupportFormData("x".repeat(6000), " " + "e".repeat(300) + "@example.com", new File[] { log, new File("/no/such.log") });
    // The first argument is the cancel check, false here; syncPackAndSend reports each stage name
    // to the callback before it returns.
    new SupportDataSender(() -> false, form, (s, stage, msg) -> stages.add(stage.name()), SupportDataSender.IDE.ECLIPSE).syncPackAndSend();
    assertEquals(List.of("INIT", "PACK", "SEND", "COMPLETED"), stages);

    try (ZipFile zip = new ZipFile(data.resolve("support/1.zip").toFile())) {
      assertEquals(5000, new String(zip.getInputStream(zip.getEntry("comment.txt")).readAllBytes(), StandardCharsets.UTF_8).length());
      Properties ticket = new Properties();
      ticket.load(zip.getInputStream(zip.getEntry("ticket.properties")));
      assertEquals("e".repeat(254), ticket.getProperty("email"));
      assertEquals("ECLIPSE", ticket.getProperty("ide"));
      // Log entries are named logs/ followed by the file's index and its name.
      assertEquals("log line", new String(zip.getInputStream(zip.getEntry("logs/0-" + log.getName())).readAllBytes(), StandardCharsets.UTF_8));
      assertEquals(3, zip.size());
    }

    // Cancelled before packing: nothing goes out.
    stages.clear();
    new SupportDataSender(() -> true, form, (s, stage, msg) -> stages.add(stage.name()), SupportDataSender.IDE.ECLIPSE).syncPackAndSend();
    assertEquals(List.of("INIT", "CANCELED"), stages);
    // Only the first upload is still in the support folder.
    assertEquals(1, data.resolve("support").toFile().list().length);

    // Unreachable service: ERROR, and the failure is thrown.
    stages.clear();
    // Port 1 on loopback serves as an unreachable service; the finally block restores the stub
    // URL.
    System.setProperty("rebel.services.url", "http://127.0.0.1:1");
    try {
      assertThrows(Exception.class, () -> new SupportDataSender(() -> false, form, (s, stage, msg) -> stages.add(stage.name()), SupportDataSender.IDE.ECLIPSE)
          .syncPackAndSend());
      assertEquals("ERROR", stages.get(stages.size() - 1));
      // The NPS sender throws IllegalStateException when the service cannot be reached.
      assertThrows(IllegalStateException.class, () -> new NPSSender().report(9, 0, "1.0"));
    } finally {
      System.setProperty("rebel.services.url", url);
    }
  }

  @Test
  void metricsAndNpsFollowConsent() throws Exception {
    // Neither an unset consent nor NO_METRICS may send anything.
    for (MetricsConsent.State off : new MetricsConsent.State[] { null, MetricsConsent.State.NO_METRICS }) {
      MetricsConsent.setState(off);
      sendMetrics();
    }
    assertTrue(received("metrics").isEmpty());

    MetricsConsent.setState(MetricsConsent.State.ANONYMOUS_METRICS);
    sendMetrics();
    new NPSSender().report(9, 2, "1.0");
    MetricsConsent.setState(MetricsConsent.State.PERSONAL_METRICS);
    sendMetrics();
    new NPSSender().report(7, 0, "1.0");

    List<String> metrics = received("metrics");
    assertEquals(2, metrics.size());
    assertTrue(metrics.get(0).startsWith("type=IdeAgentConfig&"), metrics.get(0));
    assertTrue(metrics.get(0).contains("agent=bundled"));
    // Anonymous consent sends no user.* fields.
    assertFalse(metrics.get(0).contains("user."), metrics.get(0));
    // Personal consent adds the uid and the URL-encoded email.
    assertTrue(metrics.get(1).contains("user.uid=U-1&user.email=user%40example.com"), metrics.get(1));

    List<String> nps = received("nps");
    assertEquals("score=9&remote-servers=2&version=1.0", nps.get(0));
    // The NPS body carries the score, the remote-server count and the version. Under personal
    // consent it adds only the uid, not the email.
    assertEquals("score=7&remote-servers=0&version=1.0&user.uid=U-1", nps.get(1));
  }
}
