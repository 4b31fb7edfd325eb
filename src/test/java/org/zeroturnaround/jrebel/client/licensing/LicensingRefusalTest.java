package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Activation attempts against the licence-server and trial-service stand-in: every one ends refused, with the
 * message that the activation dialog shows.
 */
class LicensingRefusalTest {

  private static Process server;
  private static int port;

  @BeforeAll
  static void startServer() throws Exception {
    Path home = Files.createTempDirectory("licensing-home");
    System.setProperty("user.home", home.toString());
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    server = new ProcessBuilder(java, "stubs/licenseserver/src/LicenseServerStub.java", String.valueOf(port))
        .redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        Thread.sleep(100);
      }
    }
    System.setProperty("rebel.trial.url", "http://127.0.0.1:" + port + "/trial/register");
  }

  @AfterAll
  static void stopServer() {
    server.destroy();
  }

  @Test
  void teamUrlAndTrialAreRefusedByTheServer() {
    JRebelLicensing licensing = JRebelLicensing.getInstance();
    LicensingStatus team = licensing.activateLicenseToken("http://127.0.0.1:" + port + "/team-token", "dev@example.org");
    assertFalse(team.isValid());
    assertTrue(team.hasError() || team.isActivationPending(), String.valueOf(team.error));
    assertFalse(licensing.getLicensingStatus().isValid());

    assertTrue(licensing.isTrialRegistrationAvailable());
    LicensingStatus trial = licensing.registerTrial(
        new TrialRegistrationFormData("Ada", "Lovelace", "ada@example.org", "5550100", "Example", licensing.getGuid()));
    assertFalse(trial.isValid());
    assertTrue(trial.hasError());
  }

  @Test
  void codesAndFilesAreRefusedWithTheirMessages() throws Exception {
    JRebelLicensing licensing = JRebelLicensing.getInstance();
    LicensingStatus code = licensing.activateLicenseToken("NOT-A-CODE", null);
    assertFalse(code.isValid());
    assertTrue(code.hasError());

    LicensingStatus missing = licensing.activateLicenseFile(new File("no-such.lic"));
    File file = Files.createTempFile("forged", ".lic").toFile();
    LicensingStatus forged = licensing.activateLicenseFile(file);
    assertFalse(missing.isValid());
    assertFalse(forged.isValid());
    assertNotEquals(missing.error, forged.error);
  }
}
