/*
 * Watches a project's monitored folders for file changes and batches them for upload to remote
 * servers. scheduleWatchInit runs a job that builds the folder observer, and each reported change
 * goes into the current ActionList. That list's daemon thread waits until sync-on-build is on and
 * events have been quiet for 200 ms, then hands the batch to a listener. The listener queues the
 * files on a RemotingProject and schedules a sync job. A batch is single-use: once it is synced or
 * disposed, the next event creates a new ActionList.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.preferences.PreferenceReader;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class FileEventProcessor extends FSController {

  final static Log log = Log.getInstance(FileEventProcessor.class);

  /**
   * Set once by dispose; the init job checks it so that an observer built after disposal is
   * disposed instead of stored.
   */
  private final AtomicBoolean disposed = new AtomicBoolean(false);
  /**
   * Null when the project has no remoting configuration; scheduleWatchInit then only logs.
   */
  private Configuration configuration;
  final IProject project;
  /**
   * Written by the init job and read by dispose, each time under the lock on this.
   */
  private FSFolderObserver folderObserver;
  private ActionList actionList;

  public FileEventProcessor(IProject project) {
    this.configuration = new RemotingProject(project).getConf();
    this.project = project;
  }

  public void scheduleWatchInit() {
    if (configuration == null) {
      // The new Throwable puts the caller's stack trace in the log.
      log.error("Cannot schedule FS monitor because configuration is null. Have you generated rebel.xml and rebel-remote.xml?", new Throwable());
      return;
    }


    log.debug("Scheduling FS monitor for {}", project.getName());
    Job job = new Job("Initializing filesystem listener for " + project.getName()) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          //we could use also FSObserver
          final FSFolderObserver observer = new IntellijFSObserver(FileEventProcessor.this, configuration);
          //add events listener
          observer.addFSEventListener(new FSEventListener() {

            public void onFSEvent(FSFolderObserver source, ActionPair action) {
              log.debug("Got action {}", action);
              // tryAddAction fails only if the batch was synced or disposed after it was fetched;
              // the next pass gets a fresh batch, so no event is dropped.
              while (!getOrCreateActionList().tryAddAction(action)) {
                // the batch synced meanwhile; retry on a new batch
              }
            }
          });
          final boolean keep;
          // The check and the store happen under one lock. Either dispose sees the stored
          // observer, or this job sees the flag and disposes the observer itself.
          synchronized (FileEventProcessor.this) {
            keep = !disposed.get();
            if (keep) {
              folderObserver = observer;
            }
          }
          if (!keep) {
            observer.dispose();
            return Status.CANCEL_STATUS;
          }
        } catch (Throwable t) {
          // Any failure, including building the observer, cancels the job and stores no observer.
          log.error(t);
          return Status.CANCEL_STATUS;
        }

        log.debug("Completed initializing FS monitor for {}", project.getName());
        return Status.OK_STATUS;

      }
    };

    job.schedule();
  }


  /**
   * One batch of changes with its own waiting thread; after it syncs once it is disposed and
   * replaced.
   */
  static class ActionList {
    /**
     * Volatile because the observer thread writes it and the waiting thread reads it.
     */
    volatile long lastEventTime = 0L;
    private final List<ActionPair> changes = new ArrayList<ActionPair>();
    /**
     * Never reset: true once the batch has synced or been cancelled.
     */
    final AtomicBoolean isDisposed = new AtomicBoolean(false);
    private final ActionListListener listener;

    private final Thread thread;

    ActionList(ActionListListener listener, String projectName) {
      this.listener = listener;

      Runnable r = new Runnable() {
        public void run() {
          try {
            Thread.sleep(1000);
            // Example: with sync-on-build on and the last event at time T, the loop polls every
            // 200 ms and exits at the first check at or after T + 200. With sync-on-build off it
            // waits indefinitely until the batch is disposed.
            while (
              //keep waiting until syncOnBuild is turned on...
              !PreferenceReader.isSyncOnBuildGlobal()
              //...and last event was over 200ms ago (to collect all remaining events first)
              || lastEventTime + 200L > System.currentTimeMillis()) {
              //wait before check
              if (isDisposed.get()) {
                // Disposed by dispose or a manual sync; the thread ends without syncing again.
                return;
              }
              Thread.sleep(200L);
            }
          } catch (InterruptedException e) {
            // After an interrupt, the code still falls through to syncChanges, which does nothing
            // if the batch is already disposed.
            log.error(e);
          }

          syncChanges(false);
        }
      };

      // The thread is created but not started; getOrCreateActionList starts it after the field is
      // assigned. As a daemon thread, it does not keep the JVM alive.
      thread = new Thread(r);
      thread.setName("rebel-fs-actionlist-" + projectName);
      thread.setDaemon(true);
    }

    private void start() {
      thread.start();
    }

    /**
     * Shares the lock with the snapshot in syncChanges, so each action either lands in the synced
     * batch or is refused.
     */
    private synchronized boolean tryAddAction(ActionPair pair) {
      if (isDisposed.get()) {
        return false;
      }
      addAction(pair);
      return true;
    }

    /**
     * Does not check disposal; it also stamps the time used for the 200 ms quiet period.
     */
    synchronized void addAction(ActionPair pair) {
      lastEventTime = System.currentTimeMillis();
      changes.add(pair);
    }

    /**
     * getAndSet lets only the first caller sync, whether that is the waiting thread or
     * fireListener. The snapshot is taken under the lock, but done runs outside it so that adders
     * are not blocked.
     */
    final void syncChanges(boolean isManualSync) {
      List<ActionPair> batch;
      synchronized (this) {
        if (isDisposed.getAndSet(true)) {
          return;
        }
        batch = new ArrayList<ActionPair>(changes);
      }
      listener.done(batch, PreferenceReader.isSyncOnBuildGlobal(), isManualSync);
    }
  }

  /**
   * Synchronized so that concurrent callers share one live batch.
   */
  private synchronized ActionList getOrCreateActionList() {
    if (actionList == null || actionList.isDisposed.get()) {

      this.actionList = new ActionList(new ActionListListener() {

        // Runs on the batch thread for automatic syncs, or on the caller's thread for
        // fireListener.
        public void done(List<ActionPair> changes, final boolean syncOnBuild, final boolean isManualSync) {
          final RemotingProject remotingProject = new RemotingProject(project);

          // we are later in actionList.thread, inside "start()"

          if (remotingProject.getRemoteServersForSync().isEmpty()) {
            // With no target servers, the batch's changes are dropped after the notification.
            showInvalidServerConfNotification(remotingProject);
            return;
          }

          File projectDir = project.getLocation().toFile();
          // An empty batch, such as a manual sync with no events, uploads every file in each
          // configured directory as modified.
          if (changes.isEmpty()) {
            // scan everything (in the directories configured in rebel.xml)
            for (File monitoredDir : remotingProject.getConf().getDirectories()) {
              for (Source s : new FileSystemBasedNavigator(projectDir).getFiles(monitoredDir.getAbsolutePath())) {
                // we have no info on what to do with files in this mode -> just upload
                remotingProject.addFilesForSync(s, OpType.fileModified);
              }
            }
          } else {
            // scan only changed files
            for (ActionPair pair : changes) {
              // Each change keeps its own operation type.
              remotingProject.addFilesForSync(new FileSource(projectDir, pair.getFile()), pair.getOpType());
            }
          }

          Job job = new Job("Synchronizing " + remotingProject.getName()
                            + " to remote servers") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
              RemoteServers.getInstance().scheduleSync(remotingProject, new SyncOperation.Listener() {
                public void finished() {
                  done(Status.OK_STATUS);
                }
              }, new SyncOperationSettings().setManualSync(isManualSync).setSyncOnBuild(syncOnBuild));
              // ASYNC_FINISH keeps the job running until the sync listener calls done.
              return ASYNC_FINISH;
            }
          };

          job.schedule();
              
        }

        // If workspace servers exist and the project uses them, the message says none are
        // activated; otherwise it says the deployment URL is missing.
        private void showInvalidServerConfNotification(final RemotingProject remotingProject) {
          final boolean hasWorkspaceServersConfigured = !RemoteServerConfigurations.getInstance().getInstanceServers().isEmpty();
          final boolean isUsingWorkspaceServers = RemoteServerConfigurations.getInstance().getServerSelection(remotingProject.getIdeModule()).equals(RemoteServerConfigurations.ServerSelection.INSTANCE);

          Runnable runnable;
          if (hasWorkspaceServersConfigured && isUsingWorkspaceServers) {
            runnable = new Runnable() {
              public void run() {
                RemotingConsole.getInstance().error("No remote servers activated for project: " + project.getName());
                RemotingNotifier.showNoRemoteServersActivatedNotification();
              }
            };
          } else {
            runnable = new Runnable() {
              public void run() {
                RemotingConsole.getInstance().error("Missing the applications deployment URL for project: " + project.getName());
                RemotingNotifier.showNoRemoteServersConfiguredNotification();
              }
            };
          }
          // Posted to the UI thread because done runs on a background thread.
          Display.getDefault().asyncExec(runnable);
        }

      }, project.getName());
      actionList.start();

    }
    return actionList;
  }

  /**
   * compareAndSet makes the body run only once.
   */
  public void dispose() {
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose processor: '{}'", project.getName());
      // The pending changes of the current batch are dropped. If no batch exists, one is created
      // just to be disposed; its thread ends after its first sleep without syncing.
      getOrCreateActionList().isDisposed.set(true);
      FSFolderObserver observer;
      synchronized (this) {
        observer = folderObserver;
      }
      // Null if the init job has not stored an observer yet, failed, or found the flag set and
      // disposed its own.
      if (observer != null) {
        log.debug("Disposing folder observer " + observer);
        observer.dispose();
      } else {
        log.warn("Detected null folder observer for " + project.getName());
      }
    }
  }

  /**
   * Syncs the current batch at once, ignoring sync-on-build and the quiet period; later events go
   * to a new batch.
   */
  public void fireListener() {
    getOrCreateActionList().syncChanges(true);
  }

  /**
   * Receives each batch once, with the sync-on-build setting read at sync time.
   */
  interface ActionListListener {
    void done(List<ActionPair> changes, boolean syncOnBuild, boolean isManualSync);
  }
}
