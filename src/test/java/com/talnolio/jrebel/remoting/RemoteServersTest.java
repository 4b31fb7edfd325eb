/*
 * Tests the remote server settings of the shared IdeRemoting instance. Adding and editing are
 * checked by rereading through a fresh RemoteServerConfigurations, which reads the preferences
 * file under HOME again. Deleting a server is checked against modules that pick their servers in
 * different ways, through the global IdeInstance the test replaces. The connection test runs
 * InfoRequestUtil.checkConnection and gathers the listener's messages on a queue until a finished
 * one arrives.
 */
package com.talnolio.jrebel.remoting;

import static com.talnolio.jrebel.remoting.RemotingTestSupport.server;
import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration.Status;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.RemotingTestSupport.MemoryModule;
import com.talnolio.jrebel.remoting.RemotingTestSupport.Stub;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;
import com.talnolio.jrebel.remoting.util.RemoteServersDialogUtil;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/** Managing remote servers: add, edit, delete (kept in the global preferences) and the connection test. */
class RemoteServersTest {

  /**
   * The first test expects the preferences file at .jrebel/prefs.bin under this folder.
   */
  static final Path HOME = RemotingTestSupport.HOME;

  /**
   * A new folder for each test, handed to Stub as its data folder.
   */
  @TempDir
  Path data;

  /**
   * Null when no stored server has s's id; the delete test relies on this.
   */
  private static RemoteServerConfiguration reread(RemoteServerConfiguration s) {
    // A fresh instance reads the preferences file again, as another workspace or a restart would.
    return new RemoteServerConfigurations().getInstanceServers().stream().filter(x -> x.id.equals(s.id)).findFirst().orElse(null);
  }

  @Test
  void addedAndEditedServerIsStoredUnderUserHome() {
    RemoteServerConfigurations configs = IdeRemoting.getInstance().getConfigurations();
    // Counts change notifications; the test expects exactly 2, one for added and one for edited.
    AtomicInteger changes = new AtomicInteger();
    RemoteServerConfigurations.ChangeListener listener = changes::incrementAndGet;
    configs.addListener(listener);
    // A tab in the name checks that names come back exactly as given.
    RemoteServerConfiguration s = server("QA - box\t1", URI.create("http://qa.example:8080/app/"));
    s.setUseServerAuthentication(true);
    s.setServerAuthenticationPassword("-");
    s.setUseHttpBasicAuthentication(true);
    s.setHttpBasicAuthenticationUser("bob");
    // A percent sign and a line break check that the stored form keeps characters that could be
    // escaped or split.
    s.setHttpBasicAuthenticationPassword("p%ss\nword");
    configs.added(s);

    assertTrue(Files.isRegularFile(HOME.resolve(".jrebel/prefs.bin")));
    RemoteServerConfiguration read = reread(s);
    assertNotNull(read);
    assertEquals("QA - box\t1", read.getName());
    assertEquals(s.getUrl(), read.getUrl());
    assertTrue(read.isSyncEnabled() && read.isUseServerAuthentication() && read.isUseHttpBasicAuthentication());
    assertEquals("-", read.getServerAuthenticationPassword());
    assertEquals("bob", read.getHttpBasicAuthenticationUser());
    assertEquals("p%ss\nword", read.getHttpBasicAuthenticationPassword());

    // A null name and sync turned off must also survive the reread, and the server must leave the
    // sync-enabled list.
    s.setName(null);
    s.setSyncEnabled(false);
    configs.edited(s);
    read = reread(s);
    assertNull(read.getName());
    assertFalse(read.isSyncEnabled());
    assertFalse(configs.getSyncEnabledInstanceServers().contains(s));
    assertEquals(2, changes.get());
    // configs is the shared instance, so the listener is removed to stop it counting in other
    // tests.
    configs.removeListener(listener);
  }

  @Test
  void deletingServerDisablesProjectsThatSyncOnlyToIt() {
    RemoteServerConfigurations configs = IdeRemoting.getInstance().getConfigurations();
    RemoteServerConfiguration x = server("x", URI.create("http://x.example/"));
    RemoteServerConfiguration y = server("y", URI.create("http://y.example/"));
    configs.added(x);
    configs.added(y);
    MemoryModule onlyX = new MemoryModule("onlyX");
    MemoryModule both = new MemoryModule("both");
    MemoryModule workspace = new MemoryModule("workspace");
    // onlyX names only x, both names x and y, and workspace has server selection enabled without a
    // list.
    configs.setServerSelection(onlyX, ServerSelection.EXPLICIT_INSTANCE);
    configs.setExplicitInstanceServers(onlyX, List.of(x));
    configs.setServerSelection(both, ServerSelection.EXPLICIT_INSTANCE);
    configs.setExplicitInstanceServers(both, List.of(x, y));
    configs.setServerSelectionEnabled(workspace, true);
    // Replaced so the deletion code sees exactly these three modules.
    IdeInstance.setInstance(new IdeInstance(null) {
      @Override
      public List<IdeModule> getModules() {
        return List.of(onlyX, both, workspace);
      }
    });

    List<String> asked = new ArrayList<String>();
    // The message names only onlyX, since both still has y and workspace names no server.
    assertTrue(RemoteServersDialogUtil.confirmDeletingServer(IdeRemoting.getInstance(), x, true, (title, message) -> asked.add(message)));
    assertTrue(asked.get(0).endsWith("synchronize only to this server: onlyX"), asked.get(0));

    // Afterwards onlyX is OFF with remote support disabled, both keeps y, and workspace stays
    // INSTANCE and now gets y.
    configs.deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(x);
    assertNull(reread(x));
    assertEquals(ServerSelection.OFF, configs.getServerSelection(onlyX));
    assertFalse(onlyX.isRemoteServerSupportEnabled());
    assertEquals(List.of(y), configs.getRemoteServersForModule(both));
    assertTrue(both.isRemoteServerSupportEnabled());
    assertEquals(ServerSelection.INSTANCE, configs.getServerSelection(workspace));
    assertTrue(configs.getRemoteServersForModule(workspace).contains(y));
  }

  /** Runs the dialog's Test connection and returns the listener's messages once it finished. */
  static List<String> testConnection(RemoteServerConfiguration saved, RemoteServerConfiguration working) throws Exception {
    // The listener may be called on another thread, so a blocking queue hands its messages to the
    // test thread.
    LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    List<String> result = new ArrayList<String>();
    InfoRequestUtil.checkConnection(IdeRemoting.getInstance(), saved, working,
        (message, ok, finished) -> messages.add((finished ? (ok ? "OK " : "FAIL ") : "") + message));
    // Waits up to 20 seconds for each message; e.g. "Connecting to ..." keeps looping, then "OK
    // Connection successful." ends it.
    do {
      String m = messages.poll(20, TimeUnit.SECONDS);
      assertNotNull(m, "connection test did not finish");
      result.add(m);
    } while (!result.get(result.size() - 1).matches("(OK|FAIL) .*"));
    // Waits at most 100 times 50 ms, 5 seconds, for the status to leave UNKNOWN; skipped when
    // saved is null.
    for (int i = 0; saved != null && saved.getStatus() == Status.UNKNOWN && i < 100; i++) {
      Thread.sleep(50); // the saved server takes the status right after the last message
    }
    return result;
  }

  @Test
  void connectionTestReachesStandInAndReportsUnreachableServer() throws Exception {
    // The stub is closed before the unreachable case begins.
    try (Stub stub = new Stub(data)) {
      RemoteServerConfiguration saved = server("stub", stub.url);
      // saved and working are separate instances with the same URL; only saved is checked for a
      // status.
      List<String> messages = testConnection(saved, server("stub", stub.url));
      assertEquals(List.of("Connecting to " + stub.url + " ...", "OK Connection successful."), messages);
      assertEquals(Status.CONNECTED, saved.getStatus());
    }
    // freePort gives a port nothing listens on, so the second message is a failure; saved is
    // passed as both arguments.
    RemoteServerConfiguration saved = server("gone", URI.create("http://127.0.0.1:" + RemotingTestSupport.freePort() + "/"));
    List<String> messages = testConnection(saved, saved);
    assertTrue(messages.get(1).startsWith("FAIL Connection failed: cannot connect"), messages.get(1));
    assertEquals(Status.FAILED, saved.getStatus());
  }
}
