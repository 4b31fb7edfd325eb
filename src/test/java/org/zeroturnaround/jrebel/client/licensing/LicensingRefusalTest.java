/*
 * Runs the licensing client against two local HTTP servers. One is a stub process that refuses
 * every request; the other is an in-process server that answers SUCCESS with signatures that
 * cannot verify. Activation by URL, by code or by licence file, seat status, offline seats and
 * trial registration must each leave the status invalid, and the watcher's listeners must never
 * hear a valid status. Both servers start once for the class and are stopped after all tests.
 */
package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.LeaseManager;
import com.talnolio.javarebel.LicenseException;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.testsupport.StandIn;
import org.zeroturnaround.javarebel.Licensing;

/**
 * Activation, seat status and trial against the licence-server stand-in (always refuses) and
 * against a forging server whose SUCCESS replies carry signatures that cannot verify.
 */
class LicensingRefusalTest {

  static {
    // This sits in a static initializer so the home folder is switched before the @BeforeAll code
    // and the tests run; the offline token below is then written under that temporary home.
    StandIn.useTempHome();
  }

  private static StandIn stub;
  private static int port;
  private static HttpServer forger;

  @BeforeAll
  static void startServers() throws Exception {
    stub = new StandIn("stubs/licenseserver/src/LicenseServerStub.java");
    port = stub.port;
    // Answers SUCCESS to everything, with made-up randomness and signatures.
    long now = System.currentTimeMillis();
    // validFrom is a minute back and validUntil is 30 days ahead (86400000 ms a day), so the dates
    // pass and only the signature can cause a refusal.
    String body = "{\"statusCode\":\"SUCCESS\",\"serverProtocolVersion\":\"1.1\",\"id\":7,\"serverRandomness\":\"AAECAwQFBgc=\","
        + "\"signature\":\"AAECAwQFBgc=\",\"validFrom\":\"" + (now - 60000) + "\",\"validUntil\":\"" + (now + 86400000L * 30) + "\",\"company\":\"Forged\"}";
    // Port 0 lets the system pick a free port, bound to loopback only; the port is read back from
    // getAddress when the URL is built.
    forger = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    forger.createContext("/", ex -> {
      // The request body is read in full before replying, and the declared reply length is the
      // byte count of the UTF-8 body.
      ex.getRequestBody().readAllBytes();
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, b.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(b);
      }
    });
    forger.start();
  }

  @AfterAll
  static void stopServers() throws Exception {
    stub.close();
    forger.stop(0);
  }

  private static String stubTeamUrl() {
    return "http://127.0.0.1:" + port + "/team-token";
  }

  @Test
  void teamUrlActivationAndSeatStatusAreRefusedWithServerMessage() throws Exception {
    List<LicensingStatus> told = new ArrayList<>();
    // Creates the watcher before registering the listener that records each status it passes on.
    Watcher.getInstance();
    Watcher.listenForLicenseChange(told::add);

    LicensingStatus status = JRebelLicensing.getInstance().activateLicenseToken(stubTeamUrl(), "dev@example.com");
    assertFalse(status.isValid());
    assertFalse(status.hasLicense());
    assertTrue(status.error.contains("This License Server grants no seats."), status.error);

    // The seat status asks the configured License Server (the client is rebuilt as on a proxy change).
    LeaseManager.getInstance().setProxyProvider(null);
    LicenseException e = assertThrows(LicenseException.class, () -> LeaseManager.getInstance().getLicenseStatus());
    assertTrue(e.getMessage().startsWith("This License Server grants no seats."), e.getMessage());
    LicensingStatus now = JRebelLicensing.getInstance().getLicensingStatus();
    assertFalse(now.isValid());
    assertTrue(now.hasError());
    // Going offline is refused as well.
    assertThrows(Licensing.ActivationException.class, () -> JRebelLicensing.getInstance().goOffline(7));
    assertFalse(Watcher.getLastLicensingStatus().isValid());
    assertTrue(told.stream().noneMatch(LicensingStatus::isValid));
  }

  @Test
  void forgedSuccessRepliesNeverMakeALicence() throws Exception {
    String url = "http://127.0.0.1:" + forger.getAddress().getPort() + "/team-token";
    // No email is given here, and the forged reply still yields an invalid status that carries an
    // error.
    LicensingStatus status = JRebelLicensing.getInstance().activateLicenseToken(url, null);
    assertFalse(status.isValid());
    assertFalse(status.hasLicense());
    assertTrue(status.hasError());

    // An offline seat with a forged signature is neither taken nor stored.
    Licensing.ActivationException e = assertThrows(Licensing.ActivationException.class, () -> JRebelLicensing.getInstance().goOffline(30));
    // The fault code is the connection-failure one, and no offline lease is left behind.
    assertEquals(Licensing.ActivationException.LS_CONNECT_FAILURE, e.getFaultCode());
    assertFalse(LeaseManager.hasOfflineLease());

    // A forged offline token on disk is refused and removed.
    Path token = Path.of(System.getProperty("user.home"), ".jrebel", "metadata", "license-server-lease.token");
    Files.createDirectories(token.getParent());
    // The token uses properties syntax, hence the escaped '=' in the signature; validUntil is a
    // day ahead.
    Files.writeString(token, "id=7\nrandomness=abc\nvalidFrom=0\nsignature=AAECAwQFBgc\\=\nvalidUntil=" + (System.currentTimeMillis() + 86400000L) + "\n");
    // hasOfflineLease only sees that the file exists; reading the licensing status rejects the
    // token and deletes it.
    assertTrue(LeaseManager.hasOfflineLease());
    assertFalse(JRebelLicensing.getInstance().getLicensingStatus().isValid());
    assertFalse(Files.exists(token));
  }

  @Test
  void activationCodeLicenceFileAndTrialAreRefused() throws Exception {
    JRebelLicensing licensing = JRebelLicensing.getInstance();
    assertEquals("Invalid license code", licensing.activateLicenseToken("ABCD-EFGH-1234", "dev@example.com").error);
    assertEquals("The provided License file does not exist or is unreadable", licensing.activateLicenseFile(new File("/no/such/jrebel.lic")).error);
    File lic = Files.writeString(Files.createTempFile("jrebel", ".lic"), "anything").toFile();
    LicensingStatus fileStatus = licensing.activateLicenseFile(lic);
    assertEquals("Invalid license", fileStatus.error);
    assertFalse(fileStatus.isValid());

    // Points trial registration at the stub; the finally block clears the property so later tests
    // see no trial URL.
    System.setProperty("rebel.trial.url", "http://127.0.0.1:" + port + "/trial/register");
    try {
      assertTrue(licensing.isTrialRegistrationAvailable());
      LicensingStatus trial = licensing.registerTrial(new TrialRegistrationFormData("Ada", "L", "ada@example.com", "1", "Co", licensing.getGuid()));
      assertFalse(trial.isValid());
      assertFalse(trial.hasLicense());
      assertTrue(trial.error.contains("Trial registration refused"), trial.error);
    } finally {
      System.clearProperty("rebel.trial.url");
    }
  }
}
