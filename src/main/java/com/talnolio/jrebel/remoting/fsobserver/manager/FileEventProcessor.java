package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

/**
 * Collects the file changes of one module and sends them to its remote servers as one batch once
 * the changes settle (with sync on build) or when a sync is asked for. A sync with no collected
 * changes sends every file of the configured directories (unchanged ones are skipped by hash).
 * The IDE side supplies the module, threads and UI access.
 */
public abstract class FileEventProcessor extends FSController {

  private static final Log log = Log.getInstance(FileEventProcessor.class);
  private static final ConsoleLog console = ConsoleLog.getInstance(FileEventProcessor.class);

  private final AtomicBoolean disposed = new AtomicBoolean(false);
  private volatile FSFolderObserver folderObserver;
  private ActionList actionList;

  protected abstract BaseRemoteModule getRemotingProject();

  protected abstract String getProjectName();

  protected abstract void runAsync(String title, Runnable runnable);

  protected abstract File getProjectRoot();

  protected abstract void scheduleSync(String title, BaseRemoteModule remotingProject, SyncOperationSettings syncSettings);

  protected abstract void executeInUI(Runnable runnable);

  protected abstract boolean isSyncOnBuild();

  public void scheduleWatchInit() {
    runAsync("Initializing filesystem listener for " + getProjectName(), () -> {
      // Read in the job: getConf replaces the module's problem markers, which a resource-change
      // notification may not do.
      Configuration configuration = getConf(getRemotingProject());
      if (configuration == null) {
        log.error("Cannot start FS monitor for {}: configuration has errors. Are rebel.xml and rebel-remote.xml there?", getProjectName());
        return;
      }
      FSFolderObserver observer = new IntellijFSObserver(this, configuration);
      observer.addFSEventListener((source, action) -> {
        log.debug("Got action {}", action);
        getOrCreateActionList().addAction(action);
      });
      folderObserver = observer;
      if (disposed.get()) {
        observer.dispose();
      }
      log.debug("Completed initializing FS monitor for {}", getProjectName());
    });
  }

  /**
   * One batch of changes with its own daemon thread. It syncs at most once; later changes start a
   * new batch.
   */
  class ActionList {
    volatile long lastEventTime = 0L;
    private final List<ActionPair> changes = new ArrayList<ActionPair>();
    final AtomicBoolean isDisposed = new AtomicBoolean(false);
    private final Thread thread;

    ActionList() {
      thread = new Thread(() -> {
        try {
          Thread.sleep(1000);
          // Waits until sync on build is on and no change came in the last 200 ms.
          while (!isSyncOnBuild() || lastEventTime + 200L > System.currentTimeMillis()) {
            if (isDisposed.get()) {
              return;
            }
            Thread.sleep(200L);
          }
        } catch (InterruptedException e) {
          log.error(e);
        }
        syncChanges(false);
      }, "rebel-fs-actionlist-" + getProjectName());
      thread.setDaemon(true);
    }

    void addAction(ActionPair pair) {
      synchronized (this) {
        if (!isDisposed.get()) {
          lastEventTime = System.currentTimeMillis();
          changes.add(pair);
          return;
        }
      }
      // This batch has already been taken for sync; the change goes to a new batch.
      if (!disposed.get()) {
        getOrCreateActionList().addAction(pair);
      }
    }

    final void syncChanges(boolean isManualSync) {
      List<ActionPair> batch;
      synchronized (this) {
        if (isDisposed.getAndSet(true)) {
          return;
        }
        batch = new ArrayList<ActionPair>(changes);
      }
      done(batch, isSyncOnBuild(), isManualSync);
    }
  }

  private synchronized ActionList getOrCreateActionList() {
    if (actionList == null || actionList.isDisposed.get()) {
      actionList = new ActionList();
      actionList.thread.start();
    }
    return actionList;
  }

  private void done(List<ActionPair> changes, boolean syncOnBuild, boolean isManualSync) {
    BaseRemoteModule module = getRemotingProject();
    if (module.getRemoteServersForSync().isEmpty()) {
      showInvalidServerConfNotification(module);
      return;
    }
    if (changes.isEmpty()) {
      Configuration conf = getConf(module);
      if (conf == null) {
        console.error("Cannot synchronize {}: rebel.xml or rebel-remote.xml has errors, see the Problems view.", getProjectName());
        return;
      }
      for (Dir dir : conf.getDirs()) {
        try {
          for (RebelFile file : module.getFileProvider(dir).getFiles()) {
            module.addFilesForSync(file.getSource(), OpType.fileModified);
          }
        } catch (RuntimeException e) {
          console.warn("Skipping {}: {}", dir.getAbsolutePath(), e.getMessage());
        }
      }
    } else {
      for (ActionPair pair : changes) {
        module.addFilesForSync(new FileSource(getProjectRoot(), pair.getFile()), pair.getOpType());
      }
    }
    scheduleSync("Synchronizing " + module.getName() + " to remote servers", module,
        new SyncOperationSettings().setManualSync(isManualSync).setSyncOnBuild(syncOnBuild));
  }

  /**
   * Null when a configuration file is missing or wrong; the module has then put up a problem
   * marker.
   */
  private static Configuration getConf(BaseRemoteModule module) {
    try {
      return module.getConf();
    } catch (RuntimeException e) {
      log.warn("No configuration for {}: {}", module.getName(), e.getMessage());
      return null;
    }
  }

  private void showInvalidServerConfNotification(BaseRemoteModule module) {
    RemoteServerConfigurations configurations = RemoteServerConfigurations.getInstance();
    boolean workspaceServers = !configurations.getInstanceServers().isEmpty()
        && configurations.getServerSelection(module.getIdeModule()) == RemoteServerConfigurations.ServerSelection.INSTANCE;
    executeInUI(() -> {
      if (workspaceServers) {
        console.error("No remote servers activated for project: {}", getProjectName());
        RemotingNotifier.showNoRemoteServersActivatedNotification();
      } else {
        console.error("Missing the applications deployment URL for project: {}", getProjectName());
        RemotingNotifier.showNoRemoteServersConfiguredNotification();
      }
    });
  }

  public void dispose() {
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose processor: '{}'", getProjectName());
      synchronized (this) {
        if (actionList != null) {
          actionList.isDisposed.set(true);
        }
      }
      if (folderObserver != null) {
        folderObserver.dispose();
      }
    }
  }

  /**
   * Syncs the changes collected so far, or every file when there are none.
   */
  public void fireListener() {
    getOrCreateActionList().syncChanges(true);
  }
}
