/*
 * Moves JRebel modules over to rebel.xml generation by their external build tool, running once on
 * the shared scheduler's executor. run stops early when the IDE reports the feature disabled or
 * when no candidates remain. Candidates are JRebel modules passed through the shared filter, and
 * this class then probes each one by actually generating its build-tool rebel.xml inside a
 * blocking Eclipse job. Modules that pass are converted in a second blocking pass, a summary is
 * logged, and a notification is sent whose link undoes the change at most once.
 */
package org.zeroturnaround.eclipse.nature.rebelconf;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseJob;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedExternalAutoConvert;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGeneration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

/**
 * Convert modules to external generation for all projects where a build tool plugin and JRebel plugin are installed.
 */
public class ExternalAutoConvert extends AbstractRebelXmlGeneration implements Runnable {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ExternalAutoConvert.class);
  /**
   * A single generator serves both run and the undo listener, which may fire later on another
   * thread.
   */
  private final RebelXmlGenerationSource generator = new RebelXmlGenerationSource();

  public void start() {
    // start returns at once; run executes on the executor's thread.
    SharedScheduler.getExecutor().execute(this);
  }

  @Override
  public void run() {
    boolean isDisabled = IdeInstance.getInstance().isExternalAutoconvertDisabled();
    log.debug("{} is disabled: {}", getClass().getSimpleName(), isDisabled);
    if (isDisabled) {
      log.debug("not converting anything because disabled");
      return;
    }

    List<EclipseIdeProject> candidateModules = getCandidateModules();
    if (candidateModules.size() == 0) {
      return;
    }

    // Second pass. An empty result means nothing was converted even though the probe succeeded,
    // which is why a warning is logged.
    List<EclipseIdeProject> converted = generator.convertToExternalGenerationBlockingAutoConvert(candidateModules);
    if (converted.isEmpty()) {
      log.warn("Initial rebel.xml generation succeeded but second pass failed for {}", candidateModules);
      return;
    }

    int updated = converted.size();

    SharedRebelXmlGeneration.logConvertedSummary(updated, false);
    // The undo covers all candidates, not only the converted ones. For example, with 3 candidates
    // and 2 converted, all 3 are passed to the undo.
    SharedExternalAutoConvert.sendNotification(converted, getUndoTask(candidateModules));
  }

  @NotNull
  private NotificationLinkListener getUndoTask(@NotNull final List<EclipseIdeProject> modules) {
    return new NotificationLinkListener() {
      // One flag per listener; getAndSet lets only the first click run the undo, even when clicks
      // come at the same time.
      AtomicBoolean hasRun = new AtomicBoolean(false);

      @Override
      public void onClick() {
        // The undo runs on a new daemon thread, so the click handler returns at once and the
        // thread does not keep the JVM alive.
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            if (!hasRun.getAndSet(true)) {
              log.debug("Will undo changes as user clicked on notification");
              int updated = generator.convertToIdeGenerationBlocking(modules, RebelXmlAction.AUTOCONVERT_UNDO);
              SharedRebelXmlGeneration.logConvertedSummary(updated, true);
            } else {
              log.debug("Already run with provided modules - noop");
            }
          }
        }, "rebel-ide-autoconvert-undo");
        t.setDaemon(true);
        t.start();
      }
    };

  }

  List<EclipseIdeProject> getCandidateModules() {
    List<EclipseIdeProject> modules = ProjectHelper.getJRebelEclipseModules();
    // The shared filter decides which modules reach this callback; this class only adds the JRebel
    // plugin probe.
    return SharedExternalAutoConvert.filterModules(modules, candidates -> {
      return filterProjectsWithJRebelPlugin(candidates);
    });
  }

  private List<EclipseIdeProject> filterProjectsWithJRebelPlugin(List<EclipseIdeProject> modules) {
    final List<EclipseIdeProject> modulesToConvert = new ArrayList<EclipseIdeProject>();
    // The job adds its results to modulesToConvert, a list it shares with this method. The list is
    // returned after runJobsBlocking, so the result depends on that call waiting for the job to
    // finish.
    EclipseJob job = new EclipseJob() {

      @Override
      public String getName() {
        return "Checking external plugin compatibility";
      }

      @Override
      public void run(IProgressMonitor monitor) {
        monitor.beginTask("Checking projects", IProgressMonitor.UNKNOWN);
        modulesToConvert.addAll(getProjectsWithRebelXmlGenerationSupport(modules, monitor));
      }

      private List<EclipseIdeProject> getProjectsWithRebelXmlGenerationSupport(List<EclipseIdeProject> modules, IProgressMonitor monitor) {
        List<EclipseIdeProject> result = new ArrayList<EclipseIdeProject>();
        for (EclipseIdeProject module : modules) {
          String moduleName = module.getName();
          monitor.subTask("Checking project " + moduleName);
          // Success of the generation is the test. Any exception marks the project as unsupported,
          // records a failed-check timestamp on it, and moves on to the next project.
          try {
            // we really are interested just in exceptions
            RebelXmlGenerationTask.generateBuildToolRebelXml(module);
            result.add(module);
            log.debug("Project {} has JRebel plugin", moduleName);
          } catch (Exception e) {
            log.debug("Could not generate rebel.xml for project {} - {}", moduleName, e.getMessage());
            module.updateLastExternalCheckFailedTimestamp();
          }
        }
        return result;
      }
    };
    EclipseUtil.runJobsBlocking(Collections.singletonList(job));

    return modulesToConvert;
  }
}
