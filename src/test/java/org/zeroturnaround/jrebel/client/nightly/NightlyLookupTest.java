/*
 * Points the client at the services stub and serves nightly builds by dropping files into its
 * nightly folder. lookup turns the manager's callback into a future, download collects the state
 * names of a full lookup and download, and jar writes a minimal jar whose manifest carries the
 * version. The single test runs in a fixed order: no build, then a jar build, then a newer zip
 * build, then the stable-button states.
 */
package org.zeroturnaround.jrebel.client.nightly;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.testsupport.StandIn;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.AgentSelection;

/**
 * Nightly agent lookup, download and the stable/nightly button states, against the services
 * stand-in's nightly/ folder.
 */
class NightlyLookupTest {

  static {
    StandIn.useTempHome();
  }

  private static StandIn stub;
  private static Path nightly;

  @BeforeAll
  static void start() throws Exception {
    Path data = Files.createTempDirectory("services-data");
    nightly = Files.createDirectories(data.resolve("nightly"));
    stub = new StandIn("stubs/services/ServicesStub.java", data.toString());
    System.setProperty("rebel.services.url", "http://127.0.0.1:" + stub.port);
  }

  @AfterAll
  static void stop() throws Exception {
    stub.close();
    System.clearProperty("rebel.services.url");
  }

  /**
   * Writes a manifest holding only the manifest and implementation versions, plus one empty entry,
   * so the version is the only meaningful content.
   */
  private static File jar(File file, String version) throws Exception {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file.toPath()), mf)) {
      out.putNextEntry(new ZipEntry("a.txt"));
    }
    return file;
  }

  private static NightlyDto lookup() throws Exception {
    CompletableFuture<NightlyDto> result = new CompletableFuture<>();
    NightlyDownloadManager.getInstance().refresh(new NightlyLookupListener() {
      public void gotResponse(NightlyDto dto) {
        result.complete(dto);
      }

      public void gotError() {
        result.complete(null);
      }
    });
    // gotError completes the future with null, so a failed lookup reads as null; the wait lasts at
    // most 20 seconds.
    return result.get(20, TimeUnit.SECONDS);
  }

  private static List<String> download(List<File> agents) {
    List<String> states = new ArrayList<>();
    // The states list is returned right after this call, so the test relies on the listener having
    // been told every state by then.
    NightlyDownloadManager.getInstance().doServerLookupWithUiListener(new NightlySetupListener() {
      public void onStateChange(NightlyDownloadState state) {
        states.add(state.name());
      }

      public void onAgentReady(File agent) {
        agents.add(agent);
      }

      public boolean isCancelled() {
        return false;
      }
    }, AgentSelection.GRIFFIN);
    return states;
  }

  @Test
  void nightlyIsLookedUpDownloadedAndOfferedOnce() throws Exception {
    NightlyDownloadManager manager = NightlyDownloadManager.getInstance();
    // No build on the server: the lookup fails and the download ends in ERROR.
    assertNull(lookup());
    List<File> agents = new ArrayList<>();
    assertEquals(List.of("NEW", "CHECKING_LATEST_VERSION", "ERROR"), download(agents));
    // With no build info, the button check returns the cannot-get-build-info value itself.
    assertEquals(NightlyDownloadManager.BUTTON_STATE_CANNOT_GET_BUILD_INFO, manager.canStartDownloadOrGetDisabledTooltip(null));

    File served = jar(nightly.resolve("jrebel-nightly.jar").toFile(), "2025.2.0-SNAPSHOT");
    NightlyDto dto = lookup();
    assertEquals("2025.2.0-SNAPSHOT", dto.version);
    assertEquals("jrebel-nightly.jar", dto.file);
    // The version comes from the jar's manifest, and the size matches the served file's length.
    assertEquals(served.length(), dto.size);
    // getLeft being true means a download may start.
    assertTrue(manager.canStartDownloadOrGetDisabledTooltip(null).getLeft());

    assertEquals(List.of("NEW", "CHECKING_LATEST_VERSION", "DOWNLOADING", "EXTRACTING", "COMPLETE"), download(agents));
    File agent = agents.get(0);
    // The agent is stored under ~/.jrebel/nightly/ in a folder named after the version, keeping
    // the served file name.
    assertEquals(new File(System.getProperty("user.home"), ".jrebel/nightly/2025.2.0-SNAPSHOT/jrebel-nightly.jar"), agent);
    assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(agent.toPath()));
    // The build in use is not offered again.
    assertFalse(manager.canStartDownloadOrGetDisabledTooltip(agent).getLeft());

    // A zip build: its first jar becomes the agent.
    File inner = jar(Files.createTempFile("agent", ".jar").toFile(), "2025.3.0-SNAPSHOT");
    File zip = nightly.resolve("jrebel-nightly.zip").toFile();
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
      // An empty README comes first, so the agent must be the first jar entry, not simply the
      // first entry.
      out.putNextEntry(new ZipEntry("jrebel/README.txt"));
      out.putNextEntry(new ZipEntry("jrebel/jrebel.jar"));
      out.write(Files.readAllBytes(inner.toPath()));
    }
    // The zip is dated ten seconds after the jar, which makes it the newer build in the folder.
    zip.setLastModified(served.lastModified() + 10000);
    // Index 4 is the fifth state, COMPLETE, as in the full sequence above.
    assertEquals("COMPLETE", download(agents).get(4));
    // The folder name comes from the inner jar's manifest version, and the file name from its
    // entry name.
    assertEquals(new File(System.getProperty("user.home"), ".jrebel/nightly/2025.3.0-SNAPSHOT/jrebel.jar"), agents.get(1));
    assertArrayEquals(Files.readAllBytes(inner.toPath()), Files.readAllBytes(agents.get(1).toPath()));

    // Back to stable: shown while a nightly is the agent, enabled once the bundled release is newer.
    File tmp = Files.createTempDirectory("agents").toFile();
    // A release agent with no bundled jar gives NOT_VISIBLE.
    assertEquals(NightlyDownloadManager.StableButtonState.NOT_VISIBLE,
        manager.getStableUpdateButtonState(jar(new File(tmp, "release.jar"), "2025.2.0"), null));
    // With the nightly as the agent, a bundled release newer than the nightly's version enables
    // the button, while an older one leaves it visible but disabled.
    assertEquals(NightlyDownloadManager.StableButtonState.VISIBLE_ENABLED,
        manager.getStableUpdateButtonState(agent, jar(new File(tmp, "newer.jar"), "2025.2.1")));
    assertEquals(NightlyDownloadManager.StableButtonState.VISIBLE_DISABLED,
        manager.getStableUpdateButtonState(agent, jar(new File(tmp, "older.jar"), "2025.1.0")));
  }
}
