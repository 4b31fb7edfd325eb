/*
 * Binds the remoting library's FileEventProcessor to one Eclipse project. It supplies the
 * project's name, filesystem root, a RemotingProject wrapper and the global sync-on-build
 * preference. Asynchronous work and sync requests run as Eclipse Jobs, and UI work goes to the UI
 * thread through EclipseUtil.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessor;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class EclipseFileEventProcessor extends FileEventProcessor {

  private static final Log log = Log.getInstance(EclipseFileEventProcessor.class);

  private final IProject project;

  public EclipseFileEventProcessor(IProject project) {
    this.project = project;
  }

  @Override
  protected BaseRemoteModule getRemotingProject() {
    // Each call returns a new wrapper, and nothing is cached.
    return new RemotingProject(project);
  }

  @Override
  protected String getProjectName() {
    return project.getName();
  }

  @Override
  protected void runAsync(String title, Runnable runnable) {
    Job job = new Job(title) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          runnable.run();
          return Status.OK_STATUS;
        } catch (Exception e) {
          log.warn("Error with job: {}", title, e);
          return Status.CANCEL_STATUS;
        }
      }
    };
    job.schedule();
  }

  @Override
  protected File getProjectRoot() {
    return project.getLocation().toFile();
  }

  @Override
  protected void scheduleSync(String title, BaseRemoteModule remotingProject, SyncOperationSettings syncSettings) {
    Job job = new Job(title) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        SyncOperation.Listener listener = () -> done(Status.OK_STATUS);
        IdeRemoting.getInstance().getServers().scheduleSync(remotingProject, listener, syncSettings);
        return Job.ASYNC_FINISH;
      }
    };
    job.schedule();
  }

  @Override
  protected void executeInUI(Runnable runnable) {
    EclipseUtil.runInUiThread(runnable);
  }

  @Override
  protected boolean isSyncOnBuild() {
    // The global preference applies to every project, with no per-project value read here.
    return PreferenceReader.isSyncOnBuildGlobal();
  }

}
