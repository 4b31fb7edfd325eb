/*
 * Keeps the user's server list as one encoded preferences string under KEY_SERVERS, cached in
 * servers after the first read, and keeps each module's selection and explicit server ids as
 * strings in that module's storage. Readers get copies from getInstanceServers. Every change to
 * the list goes through replaceInstanceServers, which rewrites the whole string and then tells the
 * listeners outside the lock. A module's servers are worked out on each call from its selection,
 * its ids and the current global list, so a deleted server simply stops matching.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The remote servers of the user, kept in the global preferences so every workspace sees them,
 * and each module's choice of servers, kept in the module's storage: OFF (no remote support),
 * INSTANCE (all servers with sync enabled) or EXPLICIT_INSTANCE (the servers picked for it).
 */
public class RemoteServerConfigurations {

  private static final Log log = Log.getInstance(RemoteServerConfigurations.class);

  public enum ServerSelection {
    OFF, INSTANCE, EXPLICIT_INSTANCE
  }

  public interface ChangeListener {
    void changed();
  }

  private static final String KEY_SERVERS = "remoting.servers";
  /**
   * The old per-workspace key; only migrateInstanceToGlobal reads it.
   */
  private static final String KEY_INSTANCE_SERVERS = "com.talnolio.jrebel.remoting.Servers";
  private static final String KEY_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ServerSelection";
  private static final String KEY_EXPLICIT_SERVERS = "com.talnolio.jrebel.remoting.ExplicitServers";

  private static final RemoteServerConfigurations instance = new RemoteServerConfigurations();

  /**
   * Copy-on-write lets fireChanged iterate without locking, even from the reload thread, while
   * listeners are added or removed.
   */
  private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
  /**
   * Null means not read yet; reads and writes happen while holding the lock on this.
   */
  private List<RemoteServerConfiguration> servers;

  public static RemoteServerConfigurations getInstance() {
    return instance;
  }

  public void addListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ChangeListener listener) {
    listeners.remove(listener);
  }

  private void fireChanged() {
    for (ChangeListener l : listeners) {
      l.changed();
    }
  }

  public synchronized List<RemoteServerConfiguration> getInstanceServers() {
    if (servers == null) {
      // A missing key gives null, which decode turns into an empty list.
      servers = decode(PreferencesWrapper.getInstance().getPrefs().snapshot().get(KEY_SERVERS, null));
    }
    // Callers cannot change the cached list, but its elements are the cached objects themselves,
    // so changing a returned server changes the cache; edited relies on this.
    return Collections.unmodifiableList(new ArrayList<RemoteServerConfiguration>(servers));
  }

  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration s : getInstanceServers()) {
      if (s.isSyncEnabled()) {
        result.add(s);
      }
    }
    return result;
  }

  /**
   * Reads the servers again in the background (another workspace may have changed them) and then
   * tells the listeners.
   */
  public void reloadGlobalStorageAsync() {
    Thread t = new Thread(() -> {
      // Clearing and rereading happen under one lock, so other callers wait and then see the fresh
      // list rather than a null cache.
      synchronized (this) {
        servers = null;
        getInstanceServers();
      }
      fireChanged();
    }, "rebel-remote-servers-reload");
    // A daemon thread, so a pending reload does not keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  public void added(RemoteServerConfiguration server) {
    // Copied because the list from getInstanceServers is unmodifiable and add would throw.
    List<RemoteServerConfiguration> list = new ArrayList<RemoteServerConfiguration>(getInstanceServers());
    list.add(server);
    replaceInstanceServers(list);
  }

  /**
   * The server was changed in place; stores it.
   */
  public void edited(RemoteServerConfiguration server) {
    // The in-place change is already in the cached objects, so encoding the current list stores
    // it.
    replaceInstanceServers(getInstanceServers());
  }

  public void syncEnabledChanged() {
    replaceInstanceServers(getInstanceServers());
  }

  public void replaceInstanceServers(List<RemoteServerConfiguration> newServers) {
    synchronized (this) {
      // Copied so that later changes to the caller's list do not reach the cache.
      servers = new ArrayList<RemoteServerConfiguration>(newServers);
      PreferencesWrapper.getInstance().getPrefs().put(KEY_SERVERS, encode(servers));
    }
    fireChanged();
  }

  /**
   * Projects that synchronized only to this server lose remote server support.
   */
  public void deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(RemoteServerConfiguration server) {
    List<RemoteServerConfiguration> list = new ArrayList<RemoteServerConfiguration>(getInstanceServers());
    // Matches by id, so an object from an earlier read that has the same id still removes the
    // entry.
    list.removeIf(s -> s.id.equals(server.id));
    replaceInstanceServers(list);
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      // Only modules with an explicit selection whose picks are now all gone are switched off;
      // INSTANCE modules keep the servers that remain.
      if (module.isRemoteServerSupportEnabled() && shouldDisableRemotingBecauseExplicitServersDeleted(module)) {
        disableRemotingBecauseExplicitServersDeleted(module);
      }
    }
  }

  public ServerSelection getServerSelection(IdeModule module) {
    String value = module.storage().getString(KEY_SERVER_SELECTION);
    try {
      // No stored value, or text that names no constant, both read as OFF.
      return value == null ? ServerSelection.OFF : ServerSelection.valueOf(value);
    } catch (IllegalArgumentException e) {
      return ServerSelection.OFF;
    }
  }

  public void setServerSelection(IdeModule module, ServerSelection selection) {
    module.storage().setString(KEY_SERVER_SELECTION, selection.name());
    fireChanged();
  }

  /**
   * Enabling keeps an explicit choice and otherwise uses the workspace servers.
   */
  public void setServerSelectionEnabled(IdeModule module, boolean enabled) {
    // Example: EXPLICIT_INSTANCE with enabled true changes nothing and fires no event; OFF with
    // enabled true becomes INSTANCE.
    if (!enabled) {
      setServerSelection(module, ServerSelection.OFF);
    } else if (getServerSelection(module) == ServerSelection.OFF) {
      setServerSelection(module, ServerSelection.INSTANCE);
    }
  }

  public List<RemoteServerConfiguration> getRemoteServersForModule(IdeModule module) {
    switch (getServerSelection(module)) {
      case INSTANCE:
        return getSyncEnabledInstanceServers();
      case EXPLICIT_INSTANCE:
        // The result follows the order of the global list, and stored ids with no matching server
        // are skipped.
        List<String> ids = getExplicitIds(module);
        List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
        for (RemoteServerConfiguration s : getInstanceServers()) {
          if (ids.contains(s.id)) {
            result.add(s);
          }
        }
        return result;
      default:
        return Collections.emptyList();
    }
  }

  public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(IdeModule module) {
    List<String> ids = getExplicitIds(module);
    List<Pair<RemoteServerConfiguration, Boolean>> result = new ArrayList<Pair<RemoteServerConfiguration, Boolean>>();
    for (RemoteServerConfiguration s : getInstanceServers()) {
      // Every global server is paired with whether this module picked it.
      result.add(Pair.of(s, ids.contains(s.id)));
    }
    return result;
  }

  public void setExplicitInstanceServers(IdeModule module, List<RemoteServerConfiguration> selected) {
    List<String> ids = new ArrayList<String>();
    for (RemoteServerConfiguration s : selected) {
      ids.add(s.id);
    }
    // An empty selection stores "", which getExplicitIds splits into one empty id.
    module.storage().setString(KEY_EXPLICIT_SERVERS, StringUtils.join(ids, ","));
    fireChanged();
  }

  private static List<String> getExplicitIds(IdeModule module) {
    String value = module.storage().getString(KEY_EXPLICIT_SERVERS);
    return value == null ? Collections.<String>emptyList() : Arrays.asList(value.split(","));
  }

  public boolean shouldDisableRemotingBecauseExplicitServersDeleted(IdeModule module) {
    // This is also true when the explicit list was empty from the start.
    return getServerSelection(module) == ServerSelection.EXPLICIT_INSTANCE && getRemoteServersForModule(module).isEmpty();
  }

  public void disableRemotingBecauseExplicitServersDeleted(IdeModule module) {
    log.info("All servers chosen for {} are deleted, disabling its remote server support", module.getName());
    setServerSelection(module, ServerSelection.OFF);
    module.disableRemoteServerSupport();
  }

  /**
   * Moves servers kept by an older version in the workspace storage to the global list; servers
   * whose URL is already there are dropped.
   */
  public void migrateInstanceToGlobal() {
    IdeStorage storage = IdeInstance.getInstance().storage();
    // With no workspace storage there is nothing to migrate.
    String old = storage == null ? null : storage.getString(KEY_INSTANCE_SERVERS);
    if (old != null) {
      List<RemoteServerConfiguration> list = new ArrayList<RemoteServerConfiguration>(getInstanceServers());
      for (RemoteServerConfiguration s : decode(old)) {
        // Compares URL text, so two servers without a URL both give "null" and count as
        // duplicates.
        if (list.stream().noneMatch(g -> String.valueOf(g.getUrl()).equals(String.valueOf(s.getUrl())))) {
          list.add(s);
        }
      }
      replaceInstanceServers(list);
      // Writes null over the old entry; a second call does nothing only if getString then returns
      // null.
      storage.setString(KEY_INSTANCE_SERVERS, null);
    }
  }

  /**
   * Server ids survive the move to the global list; ids of servers that were dropped as duplicates
   * are removed from the module's choice.
   */
  public void migrateExplicitInstanceToExplicitGlobal(IdeModule module) {
    if (getServerSelection(module) == ServerSelection.EXPLICIT_INSTANCE) {
      // getRemoteServersForModule keeps only ids still present in the global list, so storing its
      // result drops the ids of deleted or duplicate servers.
      setExplicitInstanceServers(module, getRemoteServersForModule(module));
    }
  }

  // One server per line, its fields URL-encoded and separated by tabs.
  private static String encode(List<RemoteServerConfiguration> list) {
    StringBuilder sb = new StringBuilder();
    for (RemoteServerConfiguration s : list) {
      // Nine fields in a fixed order; decode reads them back by the same indices, so both sides
      // must change together.
      sb.append(StringUtils.join(Arrays.asList(enc(s.id), enc(s.getName()), enc(s.getUrl() == null ? null : s.getUrl().toString()),
          enc(s.isSyncEnabled()), enc(s.isUseServerAuthentication()), enc(s.getServerAuthenticationPassword()),
          enc(s.isUseHttpBasicAuthentication()), enc(s.getHttpBasicAuthenticationUser()), enc(s.getHttpBasicAuthenticationPassword())), '\t')).append('\n');
    }
    return sb.toString();
  }

  private static List<RemoteServerConfiguration> decode(String text) {
    List<RemoteServerConfiguration> list = new ArrayList<RemoteServerConfiguration>();
    // StringUtils.split drops empty tokens, so a trailing newline adds no entry, and null text
    // gives an empty list.
    for (String line : StringUtils.split(StringUtils.defaultString(text), '\n')) {
      // A limit of -1 keeps trailing empty fields, so an entry whose last values are empty strings
      // still has nine fields.
      String[] f = line.split("\t", -1);
      // Lines with fewer than nine fields are logged and skipped; fields beyond the ninth are
      // ignored.
      if (f.length < 9) {
        log.warn("Skipping unreadable remote server entry");
        continue;
      }
      RemoteServerConfiguration s = new RemoteServerConfiguration();
      s.id = dec(f[0]);
      s.setName(dec(f[1]));
      // URI.create throws IllegalArgumentException on bad text, and nothing here catches it, so
      // one bad URL fails the whole decode.
      s.setUrl(dec(f[2]) == null ? null : URI.create(dec(f[2])));
      // Anything other than "true", in any case, reads as false.
      s.setSyncEnabled(Boolean.parseBoolean(dec(f[3])));
      s.setUseServerAuthentication(Boolean.parseBoolean(dec(f[4])));
      s.setServerAuthenticationPassword(dec(f[5]));
      s.setUseHttpBasicAuthentication(Boolean.parseBoolean(dec(f[6])));
      s.setHttpBasicAuthenticationUser(dec(f[7]));
      s.setHttpBasicAuthenticationPassword(dec(f[8]));
      list.add(s);
    }
    return list;
  }

  // "-" stands for null; everything else is URL-encoded, so it never is "-" itself.
  private static String enc(Object value) {
    try {
      // URLEncoder leaves '-' alone and turns spaces into '+'. Replacing '-' keeps a real "-" from
      // reading back as null, and tabs and newlines are percent-escaped, so separators never
      // appear inside a field. Example: "a-b c" becomes "a%2Db+c".
      return value == null ? "-" : URLEncoder.encode(value.toString(), "UTF-8").replace("-", "%2D");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  private static String dec(String value) {
    try {
      // URLDecoder turns "%2D" back into '-' and '+' back into a space.
      return "-".equals(value) ? null : URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
