package com.talnolio.jrebel.remoting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Runs synchronizations one at a time on a background thread, so two syncs never interleave
 * their requests.
 */
public class RemoteServers {

  private static final Log log = Log.getInstance(RemoteServers.class);

  private static final RemoteServers instance = new RemoteServers();

  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "rebel-remote-sync");
    t.setDaemon(true);
    return t;
  });

  public static RemoteServers getInstance() {
    return instance;
  }

  /**
   * The listener hears finished() once the module went to all its servers, also on failure.
   */
  public void scheduleSync(BaseRemoteModule module, SyncOperation.Listener listener, SyncOperationSettings settings) {
    executor.execute(() -> {
      try {
        new SyncOperation(module, settings).run();
      } catch (RuntimeException e) {
        log.error("Synchronizing {} failed", module.getName(), e);
      } finally {
        listener.finished();
      }
    });
  }
}
