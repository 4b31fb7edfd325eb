/*
 * Opens the plug-in's screens through its workbench commands and checks what they show, driving
 * everything from the test thread while SWT work runs on the display thread. ui queues a task with
 * asyncExec and waits up to 60 s for its result, and poll and waitFor repeat such tasks every 200
 * ms until one returns non-null. controls, button, texts, shell and selectedPage search the widget
 * tree. The display is captured once in the BeforeAll method, which also answers the first-start
 * consent dialog, and every helper relies on that field. Commands that open dialogs are started
 * with display.asyncExec so the test thread stays free to find and drive the dialog.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.ConfigPluginStartup;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.config.ui.AbstractPage;
import org.zeroturnaround.eclipse.config.ui.AdvancedPage;
import org.zeroturnaround.eclipse.config.ui.OverviewPage;
import org.zeroturnaround.eclipse.config.ui.RemoteServersPage;
import org.zeroturnaround.eclipse.config.ui.StartupPage;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.eclipse.config.ui.projects.ProjectsPage;
import org.zeroturnaround.eclipse.dialog.JRebelAboutDialog;
import org.zeroturnaround.eclipse.jrebel.config.ConfigurationSaveQueue;
import org.zeroturnaround.eclipse.dialog.JRebelSupportDialog;
import org.zeroturnaround.eclipse.dialog.MetricsConsentDialog;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsoleFactory;
import org.zeroturnaround.eclipse.notifications.EclipseRenderer;
import org.zeroturnaround.eclipse.servers.ServerConfigProviders;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.StorageProperty;

/** The screens, driven through the plug-in's commands in a running workbench (run by HostTestRunner). */
class ScreensUITest {

  /**
   * Prefix joined to each short command name in execute.
   */
  private static final String COMMANDS = "org.zeroturnaround.eclipse.commands.";

  /**
   * The workbench display, set in BeforeAll and used by ui and shell.
   */
  private static Display display;

  @BeforeAll
  static void answerConsentDialogOfFirstStart() throws Exception {
    display = PlatformUI.getWorkbench().getDisplay();
    // Asked once the window is open, unless the plug-in's start asked before the workbench had a display.
    Shell consent = poll(() -> shell(MetricsConsentDialog.class), 10);
    if (consent != null) ui(() -> click(button(consent, "I disagree")));
    // The lambda returns true or null, so waitFor keeps asking until a window is active and
    // workbench startup has ended.
    waitFor(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null && !PlatformUI.getWorkbench().isStarting() ? true : null);
  }

  @Test
  void configCenterCommandsOpenTheViewOnTheirPage() throws Exception {
    // Each command name maps to the page class its tab must show. Map.of has no fixed iteration
    // order, so each command must switch from whatever page the previous one left.
    Map<String, Class<?>> pages = Map.of("configureJRebelProjects", ProjectsPage.class, "configureJRebelStartup",
        StartupPage.class, "configureJRebelRemoteServers", RemoteServersPage.class, "configureJRebelAdvanced",
        AdvancedPage.class, "configureJRebel", OverviewPage.class);
    for (Map.Entry<String, Class<?>> page : pages.entrySet()) {
      ui(() -> execute(page.getKey()));
      // A page class is returned only once the visible tab holds exactly that class, since
      // getClass is compared with ==, so subclasses do not match.
      assertEquals(page.getValue(), waitFor(() -> {
        Control selected = selectedPage();
        return selected != null && selected.getClass() == page.getValue() ? selected.getClass() : null;
      }), page.getKey());
      // Each of these commands must also leave the configuration perspective active.
      assertEquals("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective",
          ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId()));
    }
  }

  @Test
  void advancedSettingPersistsWhenTheViewIsOpenedAgain() throws Exception {
    ui(() -> execute("configureJRebelAdvanced"));
    // The button lookup runs inside the waited task, so it is found only after the Advanced tab is
    // shown.
    Button performanceLog = waitFor(() -> selectedPage() instanceof AdvancedPage ? button(selectedPage(), "Enable performance log (slow)") : null);
    boolean before = ui(performanceLog::getSelection);
    // setSelection alone fires no SWT event, so click then sends the Selection event the page
    // reacts to.
    ui(() -> {
      performanceLog.setSelection(!before);
      return click(performanceLog);
    });
    // The change is saved by a job a moment later.
    ConfigurationSaveQueue.waitForSave();
    // Job.find(null) returns every job, and any configuration save job among them is joined so the
    // value is stored before the view is rebuilt.
    for (Job job : Job.getJobManager().find(null)) {
      if (job instanceof ConfigurationSaveQueue.JRebelConfigurationSaveJob) job.join();
    }
    // The configuration center's own command closes the view and opens it anew (on Overview).
    ui(() -> execute("configureJRebel"));
    waitFor(() -> selectedPage() instanceof OverviewPage ? true : null);
    ui(() -> execute("configureJRebelAdvanced"));
    Button reopened = waitFor(() -> selectedPage() instanceof AdvancedPage ? button(selectedPage(), "Enable performance log (slow)") : null);
    // The old button being disposed shows that the new value was read back by a rebuilt page, not
    // kept in a reused widget.
    assertTrue(ui(performanceLog::isDisposed), "the view was not created anew");
    assertEquals(!before, ui(reopened::getSelection));
    // Puts the setting back to its starting value.
    ui(() -> {
      reopened.setSelection(before);
      return click(reopened);
    });
  }

  @Test
  void activationAgainstTheLicenceServerEndsInItsRefusal() throws Exception {
    // Free port chosen as in the other server tests; the socket is closed before the server binds
    // the port.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        new File(System.getProperty("host.test.stubs", "stubs"), "licenseserver/src/LicenseServerStub.java").getAbsolutePath(),
        String.valueOf(port)).inheritIO().start();
    try {
      // asyncExec returns at once, so the test thread is free to find and fill in the dialog while
      // the command runs.
      display.asyncExec(() -> execute("activateJRebel"));
      Shell dialog = waitFor(() -> shell(ActivationDialogNew.class));
      ui(() -> {
        for (Control c : controls(dialog)) {
          // The two fields are told apart by their hint text (getMessage), not by their position
          // in the dialog.
          if (c instanceof Text && "Team URL (required)".equals(((Text) c).getMessage())) ((Text) c).setText("http://127.0.0.1:" + port + "/t0k3n");
          if (c instanceof Text && "Email address (required)".equals(((Text) c).getMessage())) ((Text) c).setText("dev@example.com");
        }
        return null;
      });
      // The stand-in may still be starting: the dialog is asked again until it gives the refusal.
      String refusal = waitFor(() -> {
        String texts = texts(dialog);
        if (texts.contains("grants no seats")) return texts;
        Button activate = button(dialog, "Activate JRebel");
        if (activate.isEnabled()) click(activate);
        return null;
      });
      // The full refusal sentence must be among the dialog's texts.
      assertTrue(refusal.contains("This License Server grants no seats."), refusal);
      ui(() -> { dialog.close(); return null; });
    } finally {
      server.destroy();
    }
  }

  @Test
  void aboutAndSupportDialogsOpenWithTheirTexts() throws Exception {
    display.asyncExec(() -> execute("about"));
    Shell about = waitFor(() -> shell(JRebelAboutDialog.class));
    assertEquals("About JRebel for Eclipse", ui(about::getText));
    // The licence status text is polled, as it may appear only after the dialog has opened.
    assertTrue(waitFor(() -> texts(about).contains("No valid license found.") ? true : null));
    ui(() -> { about.close(); return null; });

    display.asyncExec(() -> execute("jrebelSupportPopup"));
    Shell support = waitFor(() -> shell(JRebelSupportDialog.class));
    assertEquals("Submit a Support Ticket", ui(support::getText));
    String texts = ui(() -> texts(support));
    assertTrue(texts.contains("Describe your problem") && texts.contains("Send"), texts);
    ui(() -> { support.close(); return null; });
  }

  @Test
  void configureReminderIsHeldBackWithoutLicenceAndOldOptOutBecomesABlock() throws Exception {
    // Preconditions: no valid licence, no enabled projects and no configured servers.
    assertFalse(Watcher.getInstance().getLastLicensingStatus().isValid());
    assertFalse(ProjectModel.anyJRebelProjects() || ServerConfigProviders.anyServersConfigured());
    // The block list lives in the IDE's storage; its earlier value is put back in the finally
    // block.
    StorageProperty<String> blocked = IdeInstance.getInstance().storage().getStringProperty("notifications.blocked", "");
    String blockedBefore = blocked.get();
    List<String> rendered = new CopyOnWriteArrayList<>();
    CompletableFuture<Void> drained = new CompletableFuture<>();
    UserNotifications notifications = UserNotifications.getInstance();
    // Replaces the renderer so each notification's title is recorded instead of shown; the one
    // titled drained completes the future instead.
    notifications.setRenderer((source, notification) -> {
      Object producer = notification.getMessageProducer();
      String title = producer instanceof HtmlMessageProducer ? ((HtmlMessageProducer) producer).getTitle() : "";
      if (title.equals("drained")) drained.complete(null); else rendered.add(title);
    });
    try {
      // Clearing the property first means earlyStartup runs with no stored block list.
      blocked.set(null);
      ui(() -> { ConfigPluginStartup.earlyStartup(); return null; });
      // Without an old opt-out, the block list must stay empty.
      assertEquals("", blocked.get(), "blocked without an old opt-out");
      // An old "Don't show this again" is moved into the block list.
      InstanceScope.INSTANCE.getNode(RebelPlugin.getDefault().getBundle().getSymbolicName()).putBoolean("jrebelNoProjectsOrServersCheck", false);
      ui(() -> { ConfigPluginStartup.earlyStartup(); return null; });
      // earlyStartup must remove the old preference and put CONFIGURE_JREBEL's id into the block
      // list.
      assertFalse(RebelPlugin.getDefault().getPreferenceStore().contains("jrebelNoProjectsOrServersCheck"));
      assertTrue(blocked.get().contains(NotificationType.CONFIGURE_JREBEL.id), blocked.get());
      // The notifications run one after another, so this one comes after any reminder sent above.
      notifications.startNotification(Repeat.ALWAYS, Area.IDE, Level.INFO).immediate().setMessage(new HtmlMessageProducer("drained", "")).send();
      // Waits up to 60 s for the marker notification, after which the recorded titles include any
      // reminder sent before it.
      drained.get(60, TimeUnit.SECONDS);
      assertFalse(rendered.contains("Configure JRebel"), rendered.toString());
    } finally {
      // Restores an EclipseRenderer and the earlier block list even when an assertion fails.
      notifications.setRenderer(new EclipseRenderer());
      blocked.set(blockedBefore);
    }
  }

  @Test
  void remotingConsoleOpensFromItsFactoryAndShowsConsoleLog() throws Exception {
    ui(() -> { new RemotingConsoleFactory().openConsole(); return null; });
    // nanoTime makes the line unique, so text left from earlier runs cannot match.
    String line = "console line " + System.nanoTime();
    ConsoleLog.getInstance(ScreensUITest.class).info(line);
    // Passes once the console view's current console has the remoting console type and a visible
    // StyledText in its window contains the line.
    waitFor(() -> {
      IConsoleView view = (IConsoleView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
      return view != null && view.getConsole() != null && "JRebelRemoting".equals(view.getConsole().getType())
          && controls(view.getSite().getShell()).stream().anyMatch(c -> c instanceof StyledText && c.isVisible()
          && ((StyledText) c).getText().contains(line)) ? true : null;
    });
  }

  private static Object execute(String command) {
    try {
      // The workbench window is made active before the command runs, so the command runs in that
      // window's context.
      PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().forceActive();
      return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMANDS + command, null);
    } catch (Exception e) {
      // Wraps any failure with the command name, so the trace shows which command failed.
      throw new IllegalStateException(command, e);
    }
  }

  /** The selected tab of the configuration view in the active window, or null. */
  private static Control selectedPage() {
    // Searches the whole window for a visible CTabFolder whose selected item's control is an
    // AbstractPage; the first match in depth-first order is returned.
    for (Control c : controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())) {
      if (c instanceof CTabFolder && ((CTabFolder) c).getSelection() != null
          && ((CTabFolder) c).getSelection().getControl() instanceof AbstractPage && c.isVisible()) {
        return ((CTabFolder) c).getSelection().getControl();
      }
    }
    return null;
  }

  private static Shell shell(Class<?> dialog) {
    for (Shell s : display.getShells()) {
      // A dialog is recognised by the object stored as its shell's data, and only a visible shell
      // counts.
      if (dialog.isInstance(s.getData()) && s.isVisible()) return s;
    }
    return null;
  }

  private static Button button(Control parent, String text) {
    for (Control c : controls(parent)) {
      if (c instanceof Button && text.equals(((Button) c).getText())) return (Button) c;
    }
    return null;
  }

  private static Object click(Button button) {
    // Sends a bare Selection event straight to the listeners, with no real mouse action and no
    // change to the button's state.
    button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
    return null;
  }

  /**
   * Collects Label, Link and Button texts, one per line, in tree order; Text fields are not
   * included.
   */
  private static String texts(Control parent) {
    StringBuilder sb = new StringBuilder();
    for (Control c : controls(parent)) {
      if (c instanceof Label) sb.append(((Label) c).getText()).append('\n');
      if (c instanceof Link) sb.append(((Link) c).getText()).append('\n');
      if (c instanceof Button) sb.append(((Button) c).getText()).append('\n');
    }
    return sb.toString();
  }

  /**
   * Depth-first pre-order list that includes the parent itself, so a dialog shell yields all its
   * nested controls.
   */
  private static List<Control> controls(Control parent) {
    List<Control> all = new ArrayList<>(List.of(parent));
    if (parent instanceof Composite) {
      for (Control c : ((Composite) parent).getChildren()) all.addAll(controls(c));
    }
    return all;
  }

  /** Runs on the UI thread and hands back the result. */
  private static <T> T ui(Callable<T> task) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // The task runs later on the UI thread; any Throwable is passed to the future rather than
    // thrown into the event loop.
    display.asyncExec(() -> {
      try {
        result.complete(task.call());
      } catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    try {
      // The 60 s cap keeps a blocked UI thread from hanging the test; running out of time raises
      // TimeoutException.
      return result.get(60, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // Rethrows the task's own Exception as is; an Error stays wrapped in the ExecutionException.
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  /** Asks on the UI thread until the answer is not null, for at most 60 s. */
  private static <T> T waitFor(Callable<T> task) throws Exception {
    T value = poll(task, 60);
    if (value == null) fail("timed out");
    return value;
  }

  private static <T> T poll(Callable<T> task, int seconds) throws Exception {
    // Tries until the deadline, sleeping 200 ms after each try. seconds is widened to long before
    // multiplying, so 60 gives 60000 ms.
    for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
      // Each try is a full round trip to the UI thread, so one slow UI call uses up part of the
      // time allowed.
      T value = ui(task);
      if (value != null) return value;
    }
    return null;
  }
}
