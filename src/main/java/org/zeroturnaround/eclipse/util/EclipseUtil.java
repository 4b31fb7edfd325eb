/*
 * Static helpers for the Eclipse workbench and workspace. They run commands and runnables on the
 * SWT UI thread, count Java projects and servers, run a batch of background jobs and wait for all
 * of them, and resolve the workspace, its projects and project natures. Workspace access goes
 * through getWorkspace, which prefers the assignable TEST_WORKSPACE over the platform workspace.
 */
package org.zeroturnaround.eclipse.util;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.servers.ServerConfigProviders;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseUtil {

  private static final Log log = Log.getInstance(EclipseUtil.class);

  /**
   * When set, getWorkspace returns this workspace, so getWorkspaceRoot and getAllProjects read
   * from it instead of the platform.
   */
  public static IWorkspace TEST_WORKSPACE = null;

  public static void runCommand(final String commandId, final Event event) {
    log.info("Running command: {}, event: {}", commandId, event);
    // The command is always queued with asyncExec, even from the UI thread, so this returns before
    // the command runs and failures are only logged.
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        try {
          getHandlerService().executeCommand(commandId, event);
        }
        catch (Exception e) {
          log.error("Failed to execute command with id {}", commandId, e);
        }
      }
    });
  }

  private static IHandlerService getHandlerService() {
    return PlatformUI.getWorkbench().getService(IHandlerService.class);
  }

  public static void openUpdateWindow() {
    // Help->Check for updates
    runCommand("org.eclipse.equinox.p2.ui.sdk.update", null);
  }

  public static void runInUiThread(Runnable runnable) {
    // The runnable runs synchronously when the caller is already on the UI thread, and otherwise
    // is queued and this returns at once.
    runWithoutWrappingInUiThread(wrapWithLogging(runnable));
  }

  private static void runWithoutWrappingInUiThread(Runnable runnable) {
    if (isUiThread()) {
      runnable.run();
    }
    else {
      Display.getDefault().asyncExec(runnable);
    }
  }

  private static Runnable wrapWithLogging(final Runnable r) {
    return new Runnable() {
      public void run() {
        try {
          r.run();
        }
        catch (RuntimeException re) {
          log.warn("Async runnable failed with RuntimeException: {}", r, re);
          throw re;
        }
        catch (Exception e) {
          log.warn("Async runnable failed: {}", r, e);
        }
      }
    };
  }

  private static boolean isUiThread() {
    // Only a thread that owns a display gets a non-null current display.
    if (Display.getCurrent() != null) {
      return true;
    }
    else {
      return false;
    }
  }

  public static int getWorkspaceJavaProjectsCount() {
    int result = 0;
    IProject[] projects = getAllProjects();
    for (IProject p : projects) {
      // Java-ness here is decided by ProjectHelper, not by this class's isJavaProject.
      if (ProjectHelper.isJavaProject(p)) {
        result++;
      }
    }
    return result;
  }

  public static int getWorkspaceServersCount() {
    return ServerConfigProviders.getServersCount();
  }

  public static void runJobsBlocking(final List<EclipseJob> jobs) {
    runJobsBlocking(jobs, Integer.MAX_VALUE);
  }

  /**
   * Blocks until every job has finished, with at most concurrentLimit running at once. For
   * example, with five jobs and a limit of 2, the first two are scheduled at once and the loop
   * waits for one of them to release a permit before scheduling the third.
   */
  public static void runJobsBlocking(final List<EclipseJob> jobs, int concurrentLimit) {
    if (concurrentLimit < 1) {
      throw new IllegalArgumentException("concurrentLimit must be not under 1");
    }
    // The count equals the number of jobs, and with an empty list the await returns immediately.
    final CountDownLatch latch = new CountDownLatch(jobs.size());
    final Semaphore semaphore = new Semaphore(concurrentLimit, true);

    for (final EclipseJob eclipseJob : jobs) {
      try {
        semaphore.acquire();
      }
      catch (InterruptedException e1) {
        // Even after an interrupt a permit is still taken, so the job gets scheduled and the latch
        // can reach zero, and then the interrupt flag is restored.
        semaphore.acquireUninterruptibly();
        Thread.currentThread().interrupt();
      }

      Job job = new Job(eclipseJob.getName()) {
        protected IStatus run(IProgressMonitor monitor) {
          try {
            eclipseJob.run(monitor);
          }
          catch (Exception e) {
            // A failing job is logged and still reports OK, and the finally block keeps the latch
            // and permits balanced.
            log.error("Failed to run job", e);
          }
          finally {
            latch.countDown();
            semaphore.release();
          }
          return Status.OK_STATUS;
        }
      };
      job.schedule();
    }
    try {
      // If interrupted here, the method returns without waiting for the remaining jobs and
      // restores the interrupt flag.
      latch.await();
    }
    catch (InterruptedException e1) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Get workspace location.
   * 
   * @return Workspace location
   */
  public static File getWorkspaceRoot() {
    IWorkspaceRoot workspaceRoot = getWorkspace().getRoot();
    IPath location = workspaceRoot.getLocation();
    return location.toFile().getAbsoluteFile();
  }

  public static IProject[] getAllProjects() {
    return getWorkspace().getRoot().getProjects();
  }

  @NotNull
  public static List<IdeModule> toIdeModules(List<IProject> projects) {
    List<IdeModule> modules = new ArrayList<IdeModule>();
    for (IProject project : projects) {
      // Closed projects are left out of the returned modules.
      if (!project.isOpen()) {
        continue;
      }
      modules.add(new EclipseIdeProject(project));
    }
    return modules;
  }

  public static IWorkspace getWorkspace() {
    return TEST_WORKSPACE != null ? TEST_WORKSPACE : ResourcesPlugin.getWorkspace();
  }

  public static IJavaProject getJavaProject(IProject project) {
    // Returns null both for a null project and for a project without the Java nature.
    if (project != null && isJavaProject(project)) {
      return JavaCore.create(project);
    }
    return null;
  }

  public static boolean isJavaProject(IProject project) {
    return hasNature(project, JavaCore.NATURE_ID);
  }

  public static boolean hasNature(IProject project, String natureId) {
    try {
      // hasNature throws CoreException for a project that does not exist or is closed, and that
      // case counts as not having the nature.
      if (project != null && project.hasNature(natureId)) {
        return true;
      }
    }
    catch (CoreException e) {
    }
    return false;
  }
}
