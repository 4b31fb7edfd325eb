/*
 * Test helpers for the remote server tests: a shared temporary home directory, a stub remote
 * server run as a separate process on a loopback port, an in-memory IDE module, and a factory for
 * server configurations. Tests start a Stub over a data folder, build a configuration from its url
 * with server(), and hand a MemoryModule to the code under test.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.testsupport.StandIn;

/**
 * Shared by the remote server tests: one temporary user.home per JVM (the global preferences are
 * read from it once), the remote server stand-in as a subprocess, and an IDE module kept in memory.
 */
final class RemotingTestSupport {

  /**
   * Initialized once when the class loads, so every test class that reads it shares the same home
   * directory.
   */
  static final Path HOME = StandIn.useTempHome();

  static int freePort() throws Exception {
    return StandIn.freePort();
  }

  /** The remote server stand-in on a free loopback port; close() stops it. */
  static final class Stub implements AutoCloseable {
    final StandIn standIn;
    final URI url;
    final int port;

    Stub(Path dataDir, String... extra) throws Exception {
      this(freePort(), dataDir, extra);
    }

    /**
     * The data folder is passed first, then any extra arguments, so the stub always sees its
     * storage location at index 0.
     */
    Stub(int port, Path dataDir, String... extra) throws Exception {
      List<String> args = new ArrayList<String>(List.of(dataDir.toString()));
      args.addAll(List.of(extra));
      standIn = new StandIn(port, "stubs/remoteserver/RemoteServerStub.java", args.toArray(new String[0]));
      this.port = port;
      // A missing or unexpected banner means the stub failed to start; the process is killed
      // before throwing so no orphan keeps the port bound.
      if (standIn.banner == null || !standIn.banner.startsWith("Remote server stand-in")) {
        standIn.process.destroyForcibly();
        throw new IllegalStateException("Stand-in did not start: " + standIn.banner);
      }
      url = URI.create("http://127.0.0.1:" + port + "/app/");
    }

    @Override
    public void close() throws Exception {
      standIn.close();
    }
  }

  /**
   * Keys written through storage() land in the shared values map and stay there for the module's
   * lifetime.
   */
  static class MemoryModule extends IdeModule {
    final Map<String, String> values = new HashMap<String, String>();
    final String name;
    boolean remoteSupport = true;

    MemoryModule(String name) {
      this.name = name;
    }

    @Override public String getName() { return name; }
    /**
     * Each call returns a fresh IdeStorage object, but all of them read and write the same values
     * map.
     */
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
    /**
     * Once disabled, remote support stays off, because nothing in this class sets the flag back to
     * true.
     */
    @Override public void disableRemoteServerSupport() { remoteSupport = false; }
  }

  /**
   * Sync is switched on here, so servers made by this helper take part in scheduled syncs.
   */
  static RemoteServerConfiguration server(String name, URI url) {
    RemoteServerConfiguration s = new RemoteServerConfiguration();
    s.setName(name);
    s.setUrl(url);
    s.setSyncEnabled(true);
    return s;
  }
}
