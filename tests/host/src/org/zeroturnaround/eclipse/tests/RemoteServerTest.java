/*
 * Covers switching on remote server support for a project and pushing its compiled classes to a
 * separate server process. enabledProject makes a Java project with Hello and Gone, enables the
 * plug-in and then the remoting nature through the popup action, and waits for jobs after each
 * step. The tests then check the remote XML file from ProjectHelper.getRebelRemoteXml and its
 * problem marker. The sync test runs SyncNowAction against a server launched from a source file
 * with the JDK's single-file launcher. Polling helpers search the server's data directory and
 * retry a condition every 100 ms for about 20 s.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.api.JRebelIntegration;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.ResourceChangeListener;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.SyncNowAction;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ToggleRemotingNatureAction;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

/** Remote server support of a project and its synchronization to the remote-server stand-in. */
class RemoteServerTest {

  @Test
  void remoteServerSupportWritesRebelRemoteXmlAndMarksAMissingOne() throws Exception {
    IProject project = enabledProject("remote");
    assertTrue(project.hasNature(RemotingProject.NATURE_ID));
    assertTrue(ProjectHelper.getRebelRemoteXml(project).exists());

    // Deleting the file makes getConf throw IllegalStateException and leaves exactly one
    // REMOTING_PROBLEM marker on the project itself (depth zero, subtypes excluded).
    ProjectHelper.getRebelRemoteXml(project).delete(true, null);
    assertThrows(IllegalStateException.class, () -> new RemotingProject(project).getConf());
    assertEquals(1, project.findMarkers(RemotingProject.REMOTING_PROBLEM, false, IResource.DEPTH_ZERO).length);
    project.delete(true, null);
  }

  @Test
  void aBadModuleIdIsMarkedOnRefreshAndTheMarkGoesWhenFixed() throws Exception {
    IProject project = enabledProject("badid");
    // The workbench window registers the plug-in's listener at start; this run has no window.
    ResourceChangeListener listener = new ResourceChangeListener();
    // Integer.MAX_VALUE sets every bit of the event mask, so the listener receives all resource
    // change event types.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, Integer.MAX_VALUE);
    try {
      Path remoteXml = ProjectHelper.getRebelRemoteXml(project).getLocation().toFile().toPath();
      String good = Files.readString(remoteXml);
      // Empties every id element and keeps the rest of the file; the pattern stops at the first
      // '<', so each id is cleared on its own.
      Files.writeString(remoteXml, good.replaceAll("<id>[^<]*</id>", "<id></id>"));
      // refreshLocal makes the workspace pick up the edit made on disk and fire the change event
      // the listener reacts to.
      project.refreshLocal(IResource.DEPTH_INFINITE, null);
      JavaProjects.waitForJobs();
      assertEquals(1, project.findMarkers(RemotingProject.REMOTING_PROBLEM, false, IResource.DEPTH_ZERO).length);

      // Writing the original text back must remove the marker again.
      Files.writeString(remoteXml, good);
      project.refreshLocal(IResource.DEPTH_INFINITE, null);
      JavaProjects.waitForJobs();
      assertEquals(0, project.findMarkers(RemotingProject.REMOTING_PROBLEM, false, IResource.DEPTH_ZERO).length);
    } finally {
      project.delete(true, null);
      // The listener is removed after the deletion, so it still receives the project's removal.
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
    }
  }

  @Test
  void syncNowSendsAddedChangedAndDeletedFilesToTheRemoteServer() throws Exception {
    Path data = Files.createTempDirectory("remote-data");
    int port;
    // Binding port 0 lets the OS choose a free port; the socket is closed at once so the server
    // process can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Starts the server source file with the current JVM's java binary. The file's directory comes
    // from the host.test.stubs property or defaults to stubs relative to the working directory,
    // and the port and data directory are passed as arguments.
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        new File(System.getProperty("host.test.stubs", "stubs"), "remoteserver/RemoteServerStub.java").getAbsolutePath(),
        String.valueOf(port), data.toString()).inheritIO().start();
    try {
      // The server needs time to start, so connection attempts are repeated until one succeeds.
      waitFor(() -> canConnect(port));
      URI uri = URI.create("http://127.0.0.1:" + port + "/");
      // The server is registered under the name stub before the project is enabled.
      JRebelIntegration.addServer(uri, "stub");
      IProject project = enabledProject("sync");
      sync(project);
      // The first sync must upload the compiled Hello.class somewhere under the data directory.
      waitFor(() -> find(data, "Hello.class"));

      JavaProjects.write(project.getFile("src/Added.java"), "public class Added {}");
      JavaProjects.write(project.getFile("src/Hello.java"), "public class Hello { int changed; }");
      // Deleting Gone.java lets the build drop Gone.class, and the next sync must then remove it
      // on the server as well.
      project.getFile("src/Gone.java").delete(true, null);
      project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
      // The size is taken before the second sync; the changed Hello gains a field, so its class
      // file must differ in size afterwards.
      long before = Files.size(found(data, "Hello.class"));
      sync(project);
      waitFor(() -> find(data, "Added.class") && !find(data, "Gone.class"));
      assertTrue(Files.size(found(data, "Hello.class")) != before);
      JRebelIntegration.removeServer(uri);
      project.delete(true, null);
    } finally {
      // Only the server process is stopped here; the server registration and the project are
      // cleaned up on the success path.
      server.destroy();
    }
  }

  /** A JRebel project with remote server support switched on by the popup action. */
  private static IProject enabledProject(String name) throws Exception {
    IProject project = JavaProjects.create(name, "Hello", "public class Hello {}", "Gone", "public class Gone {}").getProject();
    JRebelProject.updateJRebelEnablement(project, true, new NullProgressMonitor());
    JavaProjects.waitForJobs();
    ToggleRemotingNatureAction toggle = new ToggleRemotingNatureAction();
    Action action = new Action() {
    };
    toggle.selectionChanged(action, new StructuredSelection(project));
    toggle.run(action);
    JavaProjects.waitForJobs();
    return project;
  }

  private static void sync(IProject project) throws Exception {
    SyncNowAction syncNow = new SyncNowAction();
    Action action = new Action() {
    };
    syncNow.selectionChanged(action, new StructuredSelection(project));
    // The action must be enabled for the selected project before it is run.
    assertTrue(action.isEnabled());
    syncNow.run(action);
  }

  private static boolean canConnect(int port) {
    // Any failure to connect counts as not ready.
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean find(Path data, String name) {
    return found(data, name) != null;
  }

  private static Path found(Path data, String name) {
    // Walks the whole tree and returns the first file with exactly that name. It returns null when
    // there is none or when the walk throws.
    try (Stream<Path> files = Files.walk(data)) {
      return files.filter(f -> f.getFileName().toString().equals(name)).findFirst().orElse(null);
    } catch (Exception e) {
      return null;
    }
  }

  private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
    // Up to 200 checks 100 ms apart, about 20 s. The final assertTrue checks once more, so a
    // condition met during the last sleep still passes.
    for (int i = 0; i < 200 && !condition.get(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.get());
  }
}
