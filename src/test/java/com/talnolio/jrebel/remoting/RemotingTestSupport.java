package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Shared by the remote server tests: one temporary user.home per JVM (the global preferences are
 * read from it once), the remote server stand-in as a subprocess, and an IDE module kept in memory.
 */
final class RemotingTestSupport {

  static final Path HOME = home();

  private static Path home() {
    try {
      String current = System.getProperty("user.home");
      // A home another test class made is kept: the preferences read it once per JVM.
      if (current != null && current.startsWith(System.getProperty("java.io.tmpdir"))) {
        return Path.of(current);
      }
      Path dir = Files.createTempDirectory("remoting-home");
      System.setProperty("user.home", dir.toString());
      Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir.toFile())));
      return dir;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** The stand-in on a free loopback port; close() stops it. */
  static final class Stub implements AutoCloseable {
    final Process process;
    final URI url;

    final int port;

    Stub(Path dataDir, String... extra) throws Exception {
      this(freePort(), dataDir, extra);
    }

    Stub(int port, Path dataDir, String... extra) throws Exception {
      this.port = port;
      List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          Path.of("stubs/remoteserver/RemoteServerStub.java").toAbsolutePath().toString(), String.valueOf(port), dataDir.toString()));
      cmd.addAll(List.of(extra));
      process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
      if (first == null || !first.startsWith("Remote server stand-in")) {
        process.destroyForcibly();
        throw new IllegalStateException("Stand-in did not start: " + first);
      }
      url = URI.create("http://127.0.0.1:" + port + "/app/");
    }

    @Override
    public void close() throws Exception {
      process.destroy();
      process.waitFor();
    }
  }

  static class MemoryModule extends IdeModule {
    final Map<String, String> values = new HashMap<String, String>();
    final String name;
    boolean remoteSupport = true;

    MemoryModule(String name) {
      this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public IdeStorage storage() {
      return new IdeStorage() {
        @Override public String getString(String key) { return values.get(key); }
        @Override public void setString(String key, String value) { values.put(key, value); }
      };
    }
    @Override public boolean isJRebelEnabled() { return true; }
    @Override public boolean isRemoteServerSupportEnabled() { return remoteSupport; }
    @Override public boolean isJRebelProject() { return true; }
    @Override public boolean isEligibleForJRebel() { return true; }
    @Override public boolean isStandaloneProject() { return false; }
    @Override public void disableRemoteServerSupport() { remoteSupport = false; }
  }

  static RemoteServerConfiguration server(String name, URI url) {
    RemoteServerConfiguration s = new RemoteServerConfiguration();
    s.setName(name);
    s.setUrl(url);
    s.setSyncEnabled(true);
    return s;
  }
}
