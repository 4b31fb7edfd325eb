package org.zeroturnaround.jrebel.client.nightly;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.AgentSelection;

/**
 * Agent selection: the nightly build is looked up and downloaded from what the services stand-in holds.
 */
class NightlyBuildTest {

  private static void agentJar(File file, String version) throws Exception {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    mf.getMainAttributes().putValue("Premain-Class", "agent.Main");
    new JarOutputStream(new FileOutputStream(file), mf).close();
  }

  @Test
  void nightlyIsLookedUpAndDownloadedFromTheServices() throws Exception {
    Path home = Files.createTempDirectory("nightly-home");
    System.setProperty("user.home", home.toString());
    Path data = Files.createDirectories(home.resolve("services/nightly"));
    agentJar(data.resolve("agent-2099.1.1-SNAPSHOT.jar").toFile(), "2099.1.1-SNAPSHOT");
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "stubs/services/ServicesStub.java", String.valueOf(port), home.resolve("services").toString())
        .redirectErrorStream(true).redirectOutput(home.resolve("services.log").toFile()).start();
    try {
      for (int i = 0; i < 100; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          break;
        } catch (Exception e) {
          Thread.sleep(100);
        }
      }
      System.setProperty("rebel.services.url", "http://127.0.0.1:" + port);
      NightlyDownloadManager manager = NightlyDownloadManager.getInstance();
      assertFalse(manager.canStartDownloadOrGetDisabledTooltip(null).getLeft());

      List<NightlyDownloadState> states = new ArrayList<NightlyDownloadState>();
      File[] agent = new File[1];
      NightlyDownloadState end = manager.doServerLookupWithUiListener(new NightlySetupListener() {
        public void onStateChange(NightlyDownloadState state) {
          states.add(state);
        }

        public void onAgentReady(File file) {
          agent[0] = file;
        }

        public boolean isCancelled() {
          return false;
        }
      }, AgentSelection.EXTERNAL);

      assertEquals(NightlyDownloadState.COMPLETE, end, states.toString());
      assertTrue(states.contains(NightlyDownloadState.DOWNLOADING) && states.contains(NightlyDownloadState.EXTRACTING));
      try (JarFile jar = new JarFile(agent[0])) {
        assertEquals("2099.1.1-SNAPSHOT", jar.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
      }
      assertEquals("2099.1.1-SNAPSHOT", manager.getLastResponse().version);
      // The build in use is not offered again.
      assertFalse(manager.canStartDownloadOrGetDisabledTooltip(agent[0]).getLeft());
    } finally {
      server.destroy();
    }
  }
}
