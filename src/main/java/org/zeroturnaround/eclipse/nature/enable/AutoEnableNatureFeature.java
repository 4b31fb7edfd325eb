/*
 * Watches the workspace for newly added projects and, after asking the user, schedules the job of
 * an AutoEnableNatureTask built for them. start does anything only for pilot users. It first
 * registers a config listener that removes or re-adds the resource listener as the auto-enable
 * state changes. Unless the state is NEVER, it then adds the resource listener and, when the
 * stored update flag is false or missing, checks the existing workspace once on a shared executor.
 * Dialogs are posted to the UI thread, and jobs are scheduled only after a positive answer.
 * migration writes the update flag that start reads.
 */
package org.zeroturnaround.eclipse.nature.enable;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.eclipse.jrebel.config.IValueChangedListener;
import org.zeroturnaround.eclipse.LaunchAppUtil;
import org.zeroturnaround.eclipse.dialog.JRebelAutoEnableDialog;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class AutoEnableNatureFeature {

  final static Log log = Log.getInstance(AutoEnableNatureFeature.class);


  final static String KEY_HAS_RAN_AUTOENABLE_PROJECT_STANDALONE = "com.talnolio.jrebel.autoenable.project.HasEnabledStandalone";
  /**
   * Kept in IdeInstance storage. It is set once the workspace dialog is answered either way, so
   * that prompt is not shown again for this storage.
   */
  final static String KEY_HAS_RAN_AUTOENABLE_WORKSPACE = "com.talnolio.jrebel.autoenable.workspace.HasEnabled";
  final static String KEY_HAS_RAN_AUTOENABLE_PROJECT = "com.talnolio.jrebel.autoenable.project.HasEnabled";

  /**
   * Preference written by migration: true when the feature arrived through an update, false on a
   * fresh install.
   */
  final static String FEATURE_DELIVERED_WITH_UPDATE = "ide.project.auto-enable.get_with_update";



  public static void start() {
    if (!AutoEnableNaturePilot.isInPilot()) {
      return;
    }
    // Registered before the NEVER check so that a later change away from NEVER can still add the
    // resource listener, even though start returns early here.
    initAutoEnableStateListener();
    if (isDisabled()) {
      return;
    }
    log.trace("Add project listener");
    IWorkspace workspace = EclipseUtil.getWorkspace();
    workspace.addResourceChangeListener(projectListener, IResourceChangeEvent.POST_CHANGE);
    if (jRebelWasInstalledBefore()) {
      log.info("JRebel was installed before this feature was delivered, skip processing workspaces");
    } else {
      // Convert also projects from existing workspace
      SharedScheduler.getExecutor().execute(AutoEnableNatureFeature::convertWorkspace);
    }
  }


  public static boolean isDisabled() {
    AutoEnableState autoEnableState = AutoEnableState.fromConfig();
    if (autoEnableState == AutoEnableState.NEVER) {
      return true;
    }
    return false;
  }

  private static boolean jRebelWasInstalledBefore() {
    return PreferencesWrapper.getInstance().getPrefs().snapshot().getBoolean(FEATURE_DELIVERED_WITH_UPDATE, false);
  }


  private static void convertWorkspace() {
    log.info("Current workspace: {}", EclipseUtil.getWorkspaceRoot());
    if (isWorkspaceProcessed()) {
      log.debug("Has ran autoenable for this workspace before");
      return;
    }
    log.trace("Create task");
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    log.trace("Modules: {}", modules);

    AutoEnableNatureTask task = new AutoEnableNatureTask(AutoEnableNatureTask.ConvertSource.STARTUP, modules);
    log.trace("Task created");


    // Each of the three checks below ends the workspace pass without a dialog and without setting
    // the processed flag, so the same checks run again on a later start.
    if (task.anyHasJRebelEnabled()) {
      log.info("At least one project has JRebel enabled, skipping");
      return;
    }


    if (task.anyHasBeenAutoEnabledBefore()) {
      log.info("At least one project was auto-enabled, skipping");
      return;
    }

    if (!task.hasProjectsToConvert()) {
      log.info("No projects found that need to autoenable JRebel, skip");
      return;
    }

    log.debug("Schedule showing dialog for workspace");

    EclipseUtil.runInUiThread(() -> {
      log.debug("Show dialog for workspace");
      Shell shell = LaunchAppUtil.getActiveWorkbenchShell();
      JRebelAutoEnableDialog.askForWorkspace(shell, result -> {
        log.info("Dialog answer for workspace is {}", result);
        if (result) {
          task.createJob().schedule();
        }
        // Stored whatever the answer is, so a declined prompt is not repeated for this workspace.
        IdeInstance.getInstance().storage().setProperty(KEY_HAS_RAN_AUTOENABLE_WORKSPACE, true);
      });
    });
  }

  private static void initAutoEnableStateListener() {
    AutoEnableState.configOption(JRebelConfiguration.getDefault())
      .addValueChangedListener(new IValueChangedListener<AutoEnableState>() {
        @Override
        public void valueChanged(IOption<AutoEnableState> option) {
          if (option.getValue() == AutoEnableState.NEVER) {
            log.trace("Remove project listener");
            EclipseUtil.getWorkspace().removeResourceChangeListener(projectListener);
          } else {
            log.trace("Re-add project listener");
            EclipseUtil.getWorkspace().addResourceChangeListener(projectListener, IResourceChangeEvent.POST_CHANGE);
          }
        }
      }
    );
  }

  @NotNull
  public static boolean isWorkspaceProcessed() {
    return IdeInstance.getInstance().storage().getProperty(KEY_HAS_RAN_AUTOENABLE_WORKSPACE, false);
  }


  private static IResourceChangeListener projectListener = new IResourceChangeListener() {

    public void resourceChanged(IResourceChangeEvent event) {
      IResourceDelta delta = event.getDelta();
      // A delta-less event gives nothing to scan.
      if (delta == null) {
        return;
      }
      log.trace("Workspace updated, search for added projects");
      try {
        final List<IProject> addedProjects = new ArrayList<>();
        delta.accept(new IResourceDeltaVisitor() {
          @Override
          public boolean visit(IResourceDelta delta) throws CoreException {
            IResource resource = delta.getResource();
            int type = resource.getType();
            // Returning true only for the root lets the visitor go down one level to the projects.
            // Returning false everywhere else stops at project level, so files inside projects are
            // never visited.
            if (type == IResource.ROOT) {
              return true;
            }
            // Only ADDED deltas count, so changes to existing projects are ignored.
            if (type == IResource.PROJECT && delta.getKind() == IResourceDelta.ADDED) {
              IProject project = resource.getProject();
              addedProjects.add(project);
              log.debug("New project found, add for autoenabling {}", resource);
            }
            // Do not visit the children of projects.
            return false;
          }
        });
        if (!addedProjects.isEmpty()) {
          // All projects added in one event form one task and one dialog.
          enableJRebelForNewProjects(addedProjects);
        }
      } catch (CoreException e) {
        log.warn(e);
      }
    }
  };


  public static void enableJRebelForNewProjects(List<IProject> projects) {
    if (!AutoEnableNaturePilot.isInPilot()) {
      return;
    }
    // Repeats the pilot and NEVER checks because this public method can be called outside the
    // listener.
    if (isDisabled()) {
      return;
    }
    List<IdeModule> modules = EclipseUtil.toIdeModules(projects);

    AutoEnableNatureTask task = new AutoEnableNatureTask(AutoEnableNatureTask.ConvertSource.LISTENER, modules);
    if (!task.hasProjectsToConvert()) {
      log.debug("No projects found that need to autoenable JRebel, skip");
      return;
    }

    log.trace("Projects found to be enabled, schedule asking user in UI thread");
    EclipseUtil.runInUiThread(new Runnable() {
      @Override
      public void run() {
        log.debug("Show dialog for project");
        Shell shell = LaunchAppUtil.getActiveWorkbenchShell();
        JRebelAutoEnableDialog.askForNewProject(shell, result -> {
          log.info("Dialog answer for project is {}", result);
          if (result) {
            // Unlike the workspace path, no flag is stored here, so each later batch of added
            // projects can prompt again.
            task.createJob().schedule();
          }
        });
      }
    });
  }


  public static void migration(boolean freshInstall) {
    if (!AutoEnableNaturePilot.isInPilot()) {
      return;
    }
    log.debug("Do migration, freshInstall={}", freshInstall);
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // Writes only when the key is absent, so the first recorded value sticks. For example, a first
    // run as a fresh install stores false, and a later call with freshInstall=false leaves it
    // false.
    if (!prefs.snapshot().containsKey(FEATURE_DELIVERED_WITH_UPDATE)) {
      log.debug("Set {} flag to {}", FEATURE_DELIVERED_WITH_UPDATE, !freshInstall);
      prefs.putBoolean(FEATURE_DELIVERED_WITH_UPDATE, !freshInstall);
    }
  }

}
