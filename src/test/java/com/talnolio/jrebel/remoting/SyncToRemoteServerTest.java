/*
 * End-to-end sync tests: a project folder with rebel.xml and rebel-remote.xml is synchronized into
 * a stub server's data folder, and the result is read back from disk. Module builds its
 * configuration from the project files on every getConf() call, and keeps per-URL hash caches and
 * deployment ids in memory. Each test queues files, either all mapped files or individual observed
 * changes, and then runs sync(), which blocks until the scheduled sync reports completion. Console
 * errors are collected so tests can assert on the messages a failed sync logs.
 */
package com.talnolio.jrebel.remoting;

import static com.talnolio.jrebel.remoting.RemotingTestSupport.server;
import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration.Status;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.RemotingTestSupport.MemoryModule;
import com.talnolio.jrebel.remoting.RemotingTestSupport.Stub;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/** Synchronizing a module folder to the remote server stand-in, as the IDE's file event processor drives it. */
class SyncToRemoteServerTest {

  static final Path HOME = RemotingTestSupport.HOME;

  @TempDir
  Path project;
  @TempDir
  Path data;

  /**
   * Synchronized because sync completion is signalled through a latch, so the logger may be called
   * from a thread other than the test thread.
   */
  final List<String> consoleErrors = Collections.synchronizedList(new ArrayList<String>());

  /** A module as the IDE's RemotingProject builds it: configuration from rebel.xml/rebel-remote.xml, files from the file system. */
  class Module extends BaseRemoteModule {
    /**
     * Keyed by server URL, so each server keeps its own record of the file hashes it has been
     * sent.
     */
    final Map<URI, Map<String, String>> hashes = new HashMap<URI, Map<String, String>>();
    final Map<URI, String> deploymentIds = new HashMap<URI, String>();
    boolean deleteOnSync;

    Module(MemoryModule ideModule) {
      super(IdeRemoting.getInstance(), ideModule);
    }

    @Override public String getName() { return "shop"; }
    /**
     * Rebuilt from the files on every call, so edits to rebel.xml or rebel-remote.xml between
     * syncs take effect at once; a broken configuration yields null.
     */
    @Override public Configuration getConf() {
      try {
        return new ConfigurationBuilder(new RebelXmlSource(project.resolve("rebel.xml").toFile()),
            new RebelRemoteXmlSource(project.resolve("rebel-remote.xml").toFile()), project.toFile(), project.getParent().toFile()).build();
      } catch (ConfigurationError e) {
        return null;
      }
    }
    @Override public FileNavigator getFileProvider(Dir dir) { return new FileSystemBasedNavigator(dir); }
    @Override public boolean getDeleteFilesOnSync() { return deleteOnSync; }
    @Override public void setDeleteFilesOnSync(boolean delete) { deleteOnSync = delete; }
    /**
     * computeIfAbsent hands back the same mutable map for a URL on every call, so hashes recorded
     * during one sync persist into the next.
     */
    @Override public Map<String, String> getHashCache(URI url) { return hashes.computeIfAbsent(url, u -> new HashMap<String, String>()); }
    @Override public String getDeploymentId(URI url) { return deploymentIds.get(url); }
    @Override public void setDeploymentId(String id, URI url) { deploymentIds.put(url, id); }
    @Override public Map<String, String> getAdditionalHeaders() { return Map.of("X-Test", "1"); }

    /** A sync without observed changes: every file of the mapped folders (FileEventProcessor.done). */
    void queueAll() {
      for (Dir dir : getConf().getDirs()) {
        for (RebelFile f : getFileProvider(dir).getFiles()) {
          addFilesForSync(f.getSource(), OpType.fileModified);
        }
      }
    }

    /**
     * Manual sync through the server registry; if the completion callback has not run within 30
     * seconds, assertTrue fails the test instead of hanging.
     */
    void sync() throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      IdeRemoting.getInstance().getServers().scheduleSync(this, done::countDown, new SyncOperationSettings().setManualSync(true));
      assertTrue(done.await(30, TimeUnit.SECONDS));
    }
  }

  private Module module(RemoteServerConfiguration server) throws Exception {
    // Maps bin to the classpath while excluding *.tmp, and links webapp at the web root; the
    // module id is shop, which names the remote folder.
    Files.writeString(project.resolve("rebel-remote.xml"), "<?xml version=\"1.0\"?>\n<rebel-remote>\n  <id>shop</id>\n</rebel-remote>\n");
    Files.writeString(project.resolve("rebel.xml"), "<application><classpath><dir name=\"bin\"><exclude name=\"**/*.tmp\"/></dir></classpath>"
        + "<web><link target=\"/\"><dir name=\"webapp\"/></link></web></application>");
    write("bin/a/A.class", "A1");
    write("bin/B.class", "B1");
    write("bin/junk.tmp", "x");
    write("webapp/index.html", "<p>");
    // Registers the server and pins the module to it explicitly, so this server is the one the
    // sync targets.
    RemoteServerConfigurations configs = IdeRemoting.getInstance().getConfigurations();
    configs.added(server);
    MemoryModule ide = new MemoryModule("shop");
    configs.setServerSelection(ide, ServerSelection.EXPLICIT_INSTANCE);
    configs.setExplicitInstanceServers(ide, List.of(server));
    // Only error output is kept; consoleErrors stays empty when a sync succeeds.
    ConsoleLog.setConsole(new ConsoleLog.IdeConsoleLogger() {
      public void info(String m) {}
      public void debug(String m) {}
      public void warn(String m) {}
      public void warn(String m, Throwable t) {}
      public void error(String m) { consoleErrors.add(m); }
      public void error(String m, Throwable t) { consoleErrors.add(m); }
      public boolean canLogDebug() { return false; }
      public void openConsole() {}
    });
    return new Module(ide);
  }

  @AfterEach
  void dropConsole() {
    // Clears the logger after each test, so the capturing logger does not outlive the test that
    // installed it.
    ConsoleLog.setConsole(null);
  }

  private void write(String path, String text) throws Exception {
    Files.createDirectories(project.resolve(path).getParent());
    Files.writeString(project.resolve(path), text);
  }

  /**
   * The stub stores files under data/<module id>/; returns null when a file is absent, which lets
   * tests assert that a file was deleted or never sent.
   */
  private String remote(String path) throws Exception {
    Path p = data.resolve("shop").resolve(path);
    return Files.exists(p) ? Files.readString(p) : null;
  }

  @Test
  void changedAddedAndDeletedFilesReachServer() throws Exception {
    try (Stub stub = new Stub(data)) {
      RemoteServerConfiguration server = server("stub", stub.url);
      Module m = module(server);
      m.queueAll();
      m.sync();
      // bin maps to classpath/ and webapp to web/, e.g. bin/a/A.class becomes classpath/a/A.class.
      assertEquals("A1", remote("classpath/a/A.class"));
      assertEquals("B1", remote("classpath/B.class"));
      assertEquals("<p>", remote("web/index.html"));
      assertNull(remote("classpath/junk.tmp"));
      assertEquals(Status.CONNECTED, server.getStatus());

      // Observed changes, queued as the file event processor does (paths relative to the project).
      write("bin/B.class", "B2");
      write("bin/C.class", "C1");
      Files.delete(project.resolve("bin/a/A.class"));
      // FileSource takes the project root and a path relative to it, matching how observed changes
      // are reported.
      m.addFilesForSync(new FileSource(project.toFile(), new File("bin/B.class")), OpType.fileModified);
      m.addFilesForSync(new FileSource(project.toFile(), new File("bin/C.class")), OpType.fileModified);
      m.addFilesForSync(new FileSource(project.toFile(), new File("bin/a/A.class")), OpType.fileDeleted);
      m.sync();
      assertEquals("B2", remote("classpath/B.class"));
      assertEquals("C1", remote("classpath/C.class"));
      assertNull(remote("classpath/a/A.class"));

      // A file removed while nobody watched goes away on a full sync with delete-on-sync.
      Files.delete(project.resolve("bin/C.class"));
      // The full sync below queues only files that still exist, so C.class is removed remotely
      // only because delete-on-sync is on.
      m.setDeleteFilesOnSync(true);
      m.queueAll();
      m.sync();
      assertNull(remote("classpath/C.class"));
      assertEquals("B2", remote("classpath/B.class"));

      // Unchanged files are not sent again, until the server starts afresh (new deployment id).
      Files.delete(data.resolve("shop/classpath/B.class"));
      m.queueAll();
      m.sync();
      assertNull(remote("classpath/B.class"));
      stub.close();
      // Same port, so the same URL and hash cache; the restarted server brings a new deployment
      // id, which makes the client send B.class again.
      try (Stub restarted = new Stub(stub.port, data)) {
        m.queueAll();
        m.sync();
        assertEquals("B2", remote("classpath/B.class"));
      }
      assertEquals(List.of(), consoleErrors);
    }
  }

  @Test
  void changedModuleIdGetsAFullFirstSync() throws Exception {
    try (Stub stub = new Stub(data)) {
      Module m = module(server("stub", stub.url));
      m.queueAll();
      m.sync();
      // Changing the id moves the target to data/shop2, so every mapped file has to be sent again
      // rather than only the changed ones.
      Files.writeString(project.resolve("rebel-remote.xml"), "<?xml version=\"1.0\"?>\n<rebel-remote>\n  <id>shop2</id>\n</rebel-remote>\n");
      m.queueAll();
      m.sync();
      assertEquals("A1", Files.readString(data.resolve("shop2/classpath/a/A.class")));
      assertEquals("<p>", Files.readString(data.resolve("shop2/web/index.html")));
    }
  }

  @Test
  void changesQueuedWhileConfigurationHasErrorsAreSentOnceItIsFixed() throws Exception {
    try (Stub stub = new Stub(data)) {
      Module m = module(server("stub", stub.url));
      m.queueAll();
      String remoteXml = Files.readString(project.resolve("rebel-remote.xml"));
      // Unclosed XML makes configuration building fail; the files queued above stay queued through
      // the failed sync.
      Files.writeString(project.resolve("rebel-remote.xml"), "<rebel-remote>");
      m.sync();
      // The failed sync is reported through the console logger; the message is passed as the
      // assertion text so a mismatch shows it.
      assertTrue(consoleErrors.get(0).startsWith("Cannot synchronize shop"), consoleErrors.get(0));
      Files.writeString(project.resolve("rebel-remote.xml"), remoteXml);
      m.sync();
      assertEquals("B1", remote("classpath/B.class"));
      assertEquals("<p>", remote("web/index.html"));
    }
  }

  @Test
  void serverPasswordSignsRequestsAndUnsignedOnesAreRefused() throws Exception {
    // The extra argument sets a password on the stub, so unsigned requests come back as HTTP 401.
    try (Stub stub = new Stub(data, "s3cret")) {
      RemoteServerConfiguration server = server("secured", stub.url);
      Module m = module(server);
      // Index 1 of the connection test result holds the status line.
      assertEquals("FAIL Connection failed: Authentication failed (HTTP 401)", RemoteServersTest.testConnection(null, server).get(1));

      m.queueAll();
      m.sync();
      assertNull(remote("classpath/B.class"));
      assertEquals(Status.FAILED, server.getStatus());
      assertTrue(consoleErrors.get(0).endsWith("failed: Authentication failed (HTTP 401)"), consoleErrors.get(0));

      // The changes stayed queued: once the password is set, the next sync delivers them.
      server.setUseServerAuthentication(true);
      server.setServerAuthenticationPassword("s3cret");
      assertEquals("OK Connection successful.", RemoteServersTest.testConnection(null, server).get(1));
      m.sync();
      assertEquals("B1", remote("classpath/B.class"));
      assertEquals("<p>", remote("web/index.html"));
      assertEquals(Status.CONNECTED, server.getStatus());
    }
  }
}
