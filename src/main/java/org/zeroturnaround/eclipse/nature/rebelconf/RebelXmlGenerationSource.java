/*
 * Switches JRebel modules between IDE-side and external build-tool rebel.xml generation. The
 * blocking converters build one EclipseJob per module and run them through
 * EclipseUtil.runJobsBlocking with at most 15 at once, so callers wait until every job ends. Jobs
 * share only a thread-safe counter or list of successes, whose size goes to the metrics field and
 * back to the caller.
 */
package org.zeroturnaround.eclipse.nature.rebelconf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.ExternalBuildRebelXmlGenerator;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseJob;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGeneration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Does consolidation of settings switch
 */
public class RebelXmlGenerationSource extends AbstractRebelXmlGeneration {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelXmlGenerationSource.class);
  private static final ConsoleLog consolelog = ConsoleLog.getInstance(RebelXmlGenerationSource.class);
  /**
   * Upper bound passed to runJobsBlocking on how many per-module generation jobs run at once, used
   * by both converters.
   */
  private static final int MAX_CONCURRENT_ECLIPSE_JOBS = 15;

  /**
   * Receives one convert message per blocking conversion, tagged with the action and the number of
   * modules that succeeded.
   */
  private final RebelXmlGenerationMetrics generator = new RebelXmlGenerationMetrics();

  /**
   * Converts all modules using external generation to IDE generation.
   */
  public void convertAllToIdeGenerationBulk() {
    // The right side of the pair holds the modules whose generation type is not IDE.
    List<EclipseIdeProject> modules = getIdeExternalGenerationModules().getRight();
    int updated = convertToIdeGenerationBlocking(modules, RebelXmlAction.BULK_CONVERT_IDE);

    // The summary gets the full candidate list plus the success count; e.g. 5 modules with 4
    // updated means one failed.
    SharedRebelXmlGeneration.notifyIdeConvertSummary(modules, updated);
  }

  /**
   * Basic switch
   */
  int convertToIdeGenerationBlocking(@NotNull final List<EclipseIdeProject> modules, RebelXmlAction action) {

    // An empty list returns 0 before any preference change, job or convert message.
    if (modules.isEmpty()) {
      log.info("No modules to convert to external");
      return 0;
    }
    if (log.isDebugEnabled()) {
      log.debug("Will convert {} modules - {}", modules.size(), modules);
    }

    // Preferences for every module are switched, and setNoAutoConvert is applied to the whole
    // list, before any job runs, so modules whose generation later fails keep both changes.
    for (EclipseIdeProject module : modules) {
      changePreferencesToIdeGeneration(module);
    }

    setNoAutoConvert(modules);

    final List<EclipseJob> jobs = new ArrayList<EclipseJob>();
    // Jobs run concurrently, so successes are counted atomically; the count only rises when
    // createIdeRebelXml returns without throwing.
    final AtomicInteger updatedModules = new AtomicInteger(0);

    for (final EclipseIdeProject module : modules) {
      EclipseJob job = new EclipseJob() {
        @Override
        public String getName() {
          return "Generating rebel.xml for project " + module.getName();
        }

        @Override
        public void run(IProgressMonitor monitor) {
          try {
            RebelXmlGenerationTask.createIdeRebelXml(module, true, monitor);
            SharedRebelXmlGeneration.logConvertedModule(module, true);
            updatedModules.incrementAndGet();
          } catch (Exception e) {
            SharedRebelXmlGeneration.logFailedToConvertModule(module, true);
            log.error("Failed to generate rebel.xml for project {}", module.getName(), e);
          }
        }
      };
      jobs.add(job);
    }

    EclipseUtil.runJobsBlocking(jobs, MAX_CONCURRENT_ECLIPSE_JOBS);

    generator.sendConvertMessage(action, updatedModules.get());

    return updatedModules.get();
  }

  /**
   * Partitions the JRebel modules by isIdeRebelXmlGenerationType: left holds IDE generation, right
   * the rest; e.g. A(IDE), B, C give left [A] and right [B, C], each side keeping the source
   * order.
   */
  @NotNull
  public static Pair<List<EclipseIdeProject>, List<EclipseIdeProject>> getIdeExternalGenerationModules() {
    List<EclipseIdeProject> modules = ProjectHelper.getJRebelEclipseModules();
    List<EclipseIdeProject> ideGenerationModules = new ArrayList<EclipseIdeProject>();
    List<EclipseIdeProject> extGenerationModules = new ArrayList<EclipseIdeProject>();
    for (EclipseIdeProject module : modules) {
      if (module.isIdeRebelXmlGenerationType()) {
        ideGenerationModules.add(module);
      } else {
        extGenerationModules.add(module);
      }
    }
    return Pair.of(ideGenerationModules, extGenerationModules);
  }

  /**
   * Call this if modules are not changed to 'generation type in .settings', but are changed in memory
   */
  public void convertToExternalGenerationBlockingBulk(@NotNull List<EclipseIdeProject> modules) {
    List<EclipseIdeProject> converted = convertToExternalGenerationBlocking(modules, RebelXmlAction.BULK_CONVERT_EXTERNAL);
    // Only modules that converted successfully get setNoAutoConvert.
    setNoAutoConvert(converted);
    SharedRebelXmlGeneration.notifyExternalConvertSummary(converted, converted.size());
  }

  /**
   * Same conversion, but skips setNoAutoConvert and the summary notification, returning the
   * successful modules instead.
   */
  @NotNull
  List<EclipseIdeProject> convertToExternalGenerationBlockingAutoConvert(@NotNull List<EclipseIdeProject> modules) {
    return convertToExternalGenerationBlocking(modules, RebelXmlAction.AUTOCONVERT);
  }

  @NotNull
  private List<EclipseIdeProject> convertToExternalGenerationBlocking(@NotNull final List<EclipseIdeProject> modules,
                                                                      RebelXmlAction action)
  {
    if (log.isDebugEnabled()) {
      log.debug("Will convert {} modules - {}", modules.size(), modules);
    }

    // There is no empty-list shortcut here, so warnings print and a convert message with count 0
    // is sent even for no modules.
    printBuildToolUnsupportedWarnings();

    // Synchronized because concurrent jobs append to it; its order follows job completion, not
    // input order.
    final List<EclipseIdeProject> updated = Collections.synchronizedList(new ArrayList<EclipseIdeProject>());
    List<EclipseJob> jobs = new ArrayList<EclipseJob>();
    for (final EclipseIdeProject module : modules) {
      EclipseJob job = new EclipseJob() {
        @Override
        public String getName() {
          return "Generating rebel.xml for project " + module.getName();
        }

        @Override
        public void run(IProgressMonitor monitor) {
          try {
            module.setRebelXmlGenerationType(false); // set external in memory here, not in .settings
            RebelXmlGenerationTask.createBuildToolRebelXml(module, true, true, monitor);
            updated.add(module);
            SharedRebelXmlGeneration.logConvertedModule(module, false);
          } catch (Exception e) {
            // On failure the module is handed to changePreferencesToIdeGeneration and the failure
            // time is recorded on it.
            changePreferencesToIdeGeneration(module);
            module.updateLastExternalCheckFailedTimestamp();
            SharedRebelXmlGeneration.logFailedToConvertModule(module, false);
            log.error("Failed to generate rebel.xml for project {}", module.getName(), e);
          }
        }
      };
      jobs.add(job);
    }
    EclipseUtil.runJobsBlocking(jobs, MAX_CONCURRENT_ECLIPSE_JOBS);

    generator.sendConvertMessage(action, updated.size());
    return updated;
  }

  /**
   * An unsupported Maven goes to the console log; any other unsupported tool only reaches the
   * internal log.
   */
  private static void printBuildToolUnsupportedWarnings() {
    for (BuildTool buildTool : ExternalBuildRebelXmlGenerator.unsupportedBuildToolList()) {
      if (BuildTool.MAVEN == buildTool) {
        consolelog.warn("Warning: unable to configure external rebel.xml generation for Maven projects (if any). This requires M2Eclipse plugin to be installed.");
      } else {
        log.warn("Unexpected non-supported buildTool {}", buildTool);
      }
    }
  }

  /**
   * Single-module form that delegates to the list overload.
   */
  public static void setNoAutoConvert(@NotNull EclipseIdeProject module) {
    setNoAutoConvert(Collections.singletonList(module));
  }
}
