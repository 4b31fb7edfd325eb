/*
 * Runs at plugin early startup. On the UI thread it registers a workspace resource listener and a
 * perspective listener. It then migrates remoting projects and stored server settings to the
 * global format and disables remoting where explicitly chosen servers were deleted. Last, it
 * schedules a delayed background job that creates a file event processor per remoting project. The
 * migrations and the processor creation catch and log their own exceptions.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.EclipseFileEventProcessorManager;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemotingPluginStartup {

  private static final Log log = Log.getInstance(RemotingPluginStartup.class);

  public static void earlyStartup() {
    log.info("earlyStartup");
    final IResourceChangeListener listener = new ResourceChangeListener();

    EclipseUtil.runInUiThread(new Runnable() {
      public void run() {
        try {
          // listen to all resource change event types
          EclipseUtil.getWorkspace().addResourceChangeListener(listener, Integer.MAX_VALUE);
          // If there is no active window, the exception is caught; the resource listener above is
          // already registered.
          PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(new PerspectiveListener());
        } catch (Exception e) {
          log.info("failed to add PerspectiveListener: " + e);
        }
      }
    });
    migrateProjectsToRemote20();
    migrateRemoteInstanceToGlobalConf();
    checkIfShouldDisableRemoting();
    startUpFsListener();
  }

  // disable remoting if its enabled explicitly and all of the servers were deleted
  private static void checkIfShouldDisableRemoting() {
    // For each remoting project, both the decision and the disabling are left to
    // RemoteServerConfigurations.
    final RemoteServerConfigurations rsc = IdeRemoting.getInstance().getConfigurations();
    for (IProject project : SynchronizationUtil.getRemotingProjectsList()) {
      final IdeModule module = new EclipseIdeProject(project);
      if (rsc.shouldDisableRemotingBecauseExplicitServersDeleted(module)) {
        rsc.disableRemotingBecauseExplicitServersDeleted(module);
      }
    }
  }

  private static void startUpFsListener() {
    // The job waits 5000 ms before running and always reports OK, since failures are logged inside
    // createFsProcessors.
    Job job = new Job("Initialize filesystem listener for JRebel Remote projects") {
      protected IStatus run(IProgressMonitor monitor) {
        createFsProcessors();
        return Status.OK_STATUS;
      }
    };
    job.schedule(5000);
  }

  private static void createFsProcessors() {
    // A failure for one project ends the loop, so projects after it get no processor from this
    // run.
    try {
      for (IProject p : SynchronizationUtil.getRemotingProjectsList()) {
        EclipseFileEventProcessorManager.getInstance().createProcessor(p);
      }
    } catch (Exception e) {
      log.warn("Creating fs processors failed", e);
    }
  }

  /**
   * Only RemotingProject instances are migrated; other module types are logged and skipped. An
   * exception is logged without its cause and stops the remaining projects.
   */
  private static void migrateProjectsToRemote20() {
    try {
      List<BaseRemoteModule> projects = SynchronizationUtil.getRemotingProjects();
      for (BaseRemoteModule p : projects) {
        if (p instanceof RemotingProject) {
          ((RemotingProject) p).doMigrations();
        } else {
          log.info("expected RemotingProject class, got " + p.getClass().getName());
        }
      }
    } catch (Exception e) {
      log.error("Failed to migrate projects to support new remote servers");
    }
  }

  private static void migrateRemoteInstanceToGlobalConf() {
    try {
      final IdeStorage ideStorage = IdeInstance.getInstance().storage();
      final RemoteServerConfigurations remoteConfig = IdeRemoting.getInstance().getConfigurations();
      // Storage whose format version is older than 2019.2.0 is migrated and then stamped with that
      // version, so each migration runs once. The workspace is handled before any project.
      final Version version2_0 = new Version("2019.2.0");

      if (ideStorage.getFormatVersion().isBefore(version2_0)) {
        log.info("Migrating workspace to global remote server config");
        remoteConfig.migrateInstanceToGlobal();
        // The version is stamped only after a successful migration, so a throw leaves the old
        // version and the migration is retried at the next startup.
        ideStorage.setFormatVersion(version2_0);
      }
      for (BaseRemoteModule project : SynchronizationUtil.getRemotingProjects()) {
        final IdeStorage storage = project.getIdeModule().storage();

        // Each project keeps its own format version, so projects are migrated independently of the
        // workspace stamp.
        if (storage.getFormatVersion().isBefore(version2_0)) {
          log.info("Migrating project '{}' to global remote server config", project.getName());
          remoteConfig.migrateExplicitInstanceToExplicitGlobal(project.getIdeModule());
          storage.setFormatVersion(version2_0);
        }
      }
    } catch (Exception e) {
      log.error("Failed to migrate workspace or projects to global remote config storage", e);
    }
  }

}
