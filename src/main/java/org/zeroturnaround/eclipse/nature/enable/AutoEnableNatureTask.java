/*
 * Decides which of a fixed list of IDE modules should get JRebel turned on automatically, and does
 * the work inside an Eclipse background job. The constructor casts every given module to
 * EclipseIdeProject, so a list holding any other IdeModule type fails at construction.
 * projectStatus sorts each module into a status by checks applied in a fixed order;
 * hasProjectsToConvert reports only WEB modules, while the job enables both WEB and STANDALONE.
 * Each enabled module is collected in modulesEnabled, which the job's finally block hands to the
 * metrics sender and getModulesEnabled exposes afterwards. Per-project and workspace storage flags
 * are written so that later runs see modules as already converted.
 */
package org.zeroturnaround.eclipse.nature.enable;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.ExternalBuildRebelXmlGenerator;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Coordinates conversion of all eligible applications.
 */
public class AutoEnableNatureTask {

  private static final Log log = Log.getInstance(AutoEnableNatureTask.class);

  /**
   * The job calls updateCountPrefs once per enabled module and sendEvent once per run, passing the
   * collected modulesEnabled list.
   */
  private final AutoEnableNatureMetrics autoEnableNatureMetrics = new AutoEnableNatureMetrics();

  /**
   * From where conversion was initiated.
   */
  public static enum ConvertSource {
    LISTENER,

    STARTUP
  }

  /**
   * Project conversion status.
   */
  public static enum ConvertStatus {
    /**
     * Project if not eligible.
     */
    NON_ELIGIBLE,

    /**
     * Already jrebel.
     */
    ALREADY_JREBEL,

    /**
     * rebel.xml can be generated with the external build tool.
     */
    EXTERNAL_JREBEL_CONFIGURED,

    /**
     * Project has been converted before - do not convert again.
     */
    ALREADY_CONVERTED,

    /**
     * Standalone.
     */
    STANDALONE,

    /**
     * Web.
     */
    WEB,

    /**
     * Anything we haven't thought of (should not happen).
     */
    UNKNOWN
  }

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AutoEnableNatureTask.class);

  private final ConvertSource convertSource;

  /**
   * Filled on the job's thread by enableJRebelIfPossible, one entry per module whose enablement
   * call returned normally.
   */
  private final List<EclipseIdeProject> modulesEnabled = new ArrayList<EclipseIdeProject>();

  private final List<EclipseIdeProject> modulesToProcess = new ArrayList<EclipseIdeProject>();

  /**
   * Each module must be an EclipseIdeProject, or the cast throws ClassCastException. An empty list
   * gives a job that checks nothing but still sets the workspace flag and sends metrics.
   */
  public AutoEnableNatureTask(ConvertSource convertSource, List<IdeModule> modules) {
    this.convertSource = convertSource;
    for (IdeModule module : modules) {
      this.modulesToProcess.add((EclipseIdeProject) module);
    }

  }

  /**
   * Builds the job but does not schedule it; the caller must do that.
   */
  public Job createJob() {
    log.debug("Create new job from {}", this.convertSource);
    Job job = new Job("Enable JRebel for projects") {

      @Override
      protected IStatus run(IProgressMonitor monitor) {
        // Total work equals the module count and each module adds worked(1), so progress is
        // complete when the loop ends.
        monitor.beginTask("Enable JRebel", AutoEnableNatureTask.this.modulesToProcess.size());
        try {
          log.info("Run task from {}, check {} projects in total", convertSource, modulesToProcess.size());
          for (EclipseIdeProject module : AutoEnableNatureTask.this.modulesToProcess) {
            // Cancellation is checked only between modules, so a module already being enabled
            // finishes first. Returning CANCEL_STATUS still runs the finally block, so the
            // workspace flag and metrics are written for the modules enabled so far.
            if (monitor.isCanceled()) {
              log.debug("Job was canceled");
              return Status.CANCEL_STATUS;
            }
            monitor.subTask("Enable for project " + module.getName());
            // This per-module catch logs a failing project and moves on to the rest.
            try {
              enableJRebelIfPossible(module);
            } catch (Exception e) {
              log.error("Failed to convert module " + module.getName(), e);
            }
            monitor.worked(1);
          }
          log.debug("Done checking projects");
        } catch (Exception e) {
          log.error("Failed to convert modules", e);
        } finally {
          log.info("AutoEnable finished");
          // Written in finally so the workspace is marked as having run auto-enable even after
          // cancellation or an unexpected error.
          IdeInstance.getInstance().storage().setProperty("com.talnolio.jrebel.autoenable.workspace.HasEnabled", true);
          autoEnableNatureMetrics.sendEvent(modulesEnabled);
        }
        // OK is returned even when single modules failed; those failures show only in the log.
        return Status.OK_STATUS;
      }
    };
    return job;
  }

  /**
   * @return true if {@link #modulesToProcess} have any project that is suitable for conversion.
   */
  public boolean hasProjectsToConvert() {
    // Uses the same status rules as the job, but only WEB counts. For example, a list holding just
    // one STANDALONE module returns false here, even though the job would enable it.
    for (EclipseIdeProject module : this.modulesToProcess) {
      ConvertStatus status = projectStatus(module);
      log.debug("Project {} status: {}, source: {}", module, status, convertSource);

      if (status == ConvertStatus.WEB) {
        return true;
      }

    }
    return false;
  }

  private void enableJRebelIfPossible(EclipseIdeProject module) {
    ConvertStatus status = projectStatus(module);
    log.debug("Project {} status: {}, source: {}", module, status, convertSource);

    // Every other status leaves the module untouched and unflagged, because the early return comes
    // before the try block.
    if (status != ConvertStatus.WEB && status != ConvertStatus.STANDALONE) {
      return;
    }

    try {
      log.info("Will enable JRebel for {}", module);
      // A NullProgressMonitor is passed, so this step reports nothing to the job's own monitor.
      JRebelProject.updateJRebelEnablement(module.getEclipseProject(), true, new NullProgressMonitor());
      // Reached only when updateJRebelEnablement returns normally, so a throw keeps the module out
      // of the metrics list.
      modulesEnabled.add(module);
      autoEnableNatureMetrics.updateCountPrefs();
      consoleLog.info("JRebel was enabled for project {}. This added rebel.xml configuration file to project.\n"
          + "To revert, uncheck this project from JRebel > Configuration > Projects.\n"
          + "Autoenabling can be disabled from JRebel > Configuration > Advanced.", module.getName());
    } finally {
      // The flag is written even when enabling throws. hasBeenConvertedBefore then reports
      // ALREADY_CONVERTED, so a failing project is not retried on a later run.
      module.storage().setProperty("com.talnolio.jrebel.autoenable.project.HasEnabled", true);
    }
  }

  /**
   * @return projects that were enabled by the job.
   */
  public List<EclipseIdeProject> getModulesEnabled() {
    return modulesEnabled;
  }

  /**
   * The first matching check wins. For example, an eligible project that is not JRebel yet, cannot
   * use external generation, was flagged before and is standalone gives ALREADY_CONVERTED, not
   * STANDALONE. WEB is the fall-through for an eligible project that passes every check.
   */
  ConvertStatus projectStatus(EclipseIdeProject module) {
    if (!module.isEligibleForJRebel()) {
      return ConvertStatus.NON_ELIGIBLE;
    }

    if (module.isJRebelProject()) {
      return ConvertStatus.ALREADY_JREBEL;
    }

    if (ExternalBuildRebelXmlGenerator.canGenerateWithExternalBuildTool(module.getEclipseProject())) {
      return ConvertStatus.EXTERNAL_JREBEL_CONFIGURED;
    }

    if (hasBeenConvertedBefore(module)) {
      return ConvertStatus.ALREADY_CONVERTED;
    }

    if (module.isStandaloneProject()) {
      return ConvertStatus.STANDALONE;
    }

    return ConvertStatus.WEB;
  }

  /**
   * Either flag counts; this class reads the standalone flag but never writes it.
   */
  private static boolean hasBeenConvertedBefore(EclipseIdeProject module) {
    return module.storage().getProperty("com.talnolio.jrebel.autoenable.project.HasEnabled", false) ||
      module.storage().getProperty("com.talnolio.jrebel.autoenable.project.HasEnabledStandalone", false);
  }

  /**
   * Returns true at the first module that reports JRebel enabled; an empty list gives false.
   */
  public boolean anyHasJRebelEnabled() {
    for (IdeModule module : modulesToProcess) {
      if (module.isJRebelEnabled()) {
        log.debug("{} has JRebel enabled", module);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true at the first module whose stored flags mark it converted; an empty list gives
   * false.
   */
  public boolean anyHasBeenAutoEnabledBefore() {
    for (EclipseIdeProject module : modulesToProcess) {
      if (hasBeenConvertedBefore(module)) {
        log.debug("{} has been autoenabled before", module);
        return true;
      }
    }
    return false;
  }

}
