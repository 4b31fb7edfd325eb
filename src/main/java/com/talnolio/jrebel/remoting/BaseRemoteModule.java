package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * An IDE module with remote server support: its servers, its configuration, and the files queued
 * for the next synchronization (one entry per file, the latest operation wins).
 */
public abstract class BaseRemoteModule {

  private final IdeRemoting remoting;
  private IdeModule ideModule;
  private final Map<String, Object[]> filesForSync = new LinkedHashMap<String, Object[]>();

  protected BaseRemoteModule(IdeRemoting remoting, IdeModule ideModule) {
    this.remoting = remoting;
    this.ideModule = ideModule;
  }

  public IdeModule getIdeModule() {
    return ideModule;
  }

  protected void overrideIdeModule(IdeModule ideModule) {
    this.ideModule = ideModule;
  }

  public abstract String getName();

  /**
   * Null when the configuration files have errors.
   */
  public abstract Configuration getConf();

  public abstract FileNavigator getFileProvider(Dir dir);

  public abstract boolean getDeleteFilesOnSync();

  public abstract void setDeleteFilesOnSync(boolean delete);

  /**
   * Content hashes of the files last sent to the server, by local path.
   */
  public abstract Map<String, String> getHashCache(URI url);

  public abstract String getDeploymentId(URI url);

  public abstract void setDeploymentId(String id, URI url);

  public abstract Map<String, String> getAdditionalHeaders();

  public List<RemoteServerConfiguration> getRemoteServersForSync() {
    return remoting.getConfigurations().getRemoteServersForModule(ideModule);
  }

  public synchronized void addFilesForSync(Source source, OpType opType) {
    filesForSync.remove(source.getPath());
    filesForSync.put(source.getPath(), new Object[] {source, opType});
  }

  synchronized List<Object[]> takeFilesForSync() {
    List<Object[]> result = new ArrayList<Object[]>(filesForSync.values());
    filesForSync.clear();
    return result;
  }
}
