/*
 * Refreshes cached rebel.xml locations in a background Eclipse job by asking every registered
 * IRebelXmlLocator hook to update each given module. Startup refresh covers all JRebel modules
 * without forcing; the per-project entry forces an update and reports back through Callback after
 * each module.
 */
package org.zeroturnaround.eclipse.nature.rebelconf;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelXmlLocationCacheUpdateTask {

  private static final Log log = Log.getInstance(RebelXmlLocationCacheUpdateTask.class);

  /**
   * Non-forced and without a callback, so nothing is notified when the job ends.
   */
  public static void scheduleRebelXmlLocationCacheUpdateOnStartup() {
    List<EclipseIdeProject> projects = ProjectHelper.getJRebelEclipseModules();
    scheduleUpdates(projects, false, null);
  }

  /**
   * Force update
   */
  public static void updateRebelXmlLocationCacheForProject(EclipseIdeProject module, Callback callback) {
    scheduleUpdates(Collections.singletonList(module), true, callback);
  }

  private static void scheduleUpdates(final List<EclipseIdeProject> projects, final boolean force, final @Nullable Callback callback) {
    String name;
    // The job title names the project when there is exactly one, otherwise the count, e.g. "for 3
    // projects".
    if (projects.size() == 1) {
      name = String.format("Update JRebel configuration files location for project: %s", projects.get(0).getName());
    } else {
      name = String.format("Update JRebel configuration files location for %d projects", projects.size());
    }

    Job job = new Job(name) {

      protected IStatus run(IProgressMonitor monitor) {
        // Locators are looked up when the job runs, not when it is scheduled.
        List<IRebelXmlLocator> hookList = Hooks.getHookList(IRebelXmlLocator.class, "org.zeroturnaround.rebel.xml.location.v3");

        for (EclipseIdeProject module : projects) {
          for (IRebelXmlLocator locator : hookList) {
            log.info("Try update cache for module {} with locator {}, force={}", module.getName(), locator, force);
            locator.updateRebelXmlCache(module, force);
          }
          // The callback fires once per module, after all locators have handled it, on the job's
          // thread.
          if (callback != null) callback.rebelXmlLocationCacheUpdateFinished(module);
        }

        // OK is returned once every module has been processed.
        return Status.OK_STATUS;
      }
    };

    job.schedule();
  }

  public interface Callback {

    /**
     * Called from non-UIT
     */
    void rebelXmlLocationCacheUpdateFinished(EclipseIdeProject module);
  }
}
