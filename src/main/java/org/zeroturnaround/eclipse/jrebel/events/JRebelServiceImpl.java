/*
 * Keeps a thread-safe list of change listeners and notifies the registered listeners, in
 * registration order, when a launchable's rebel enablement or the startup configuration changes.
 */
package org.zeroturnaround.eclipse.jrebel.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelServiceImpl implements JRebelService {

  private static final Log log = Log.getInstance(JRebelServiceImpl.class);

  /**
   * Copy-on-write lets a listener add or remove listeners during a fire without a
   * ConcurrentModificationException, because the running loop keeps the old snapshot. Duplicates
   * are allowed, and remove drops only the first match.
   */
  private List<JRebelServiceChangeListener> listeners = new CopyOnWriteArrayList<JRebelServiceChangeListener>();

  public JRebelServiceImpl() {}

  public void addListener(JRebelServiceChangeListener listener) {
    log.trace("addListener");
    listeners.add(listener);
  }

  public void removeListener(JRebelServiceChangeListener listener) {
    log.trace("removeListener");
    listeners.remove(listener);
  }

  public void fireRebelEnablementChangedEvent(Object sender, Object launchable, boolean rebelEnabled) {
    log.trace("fireRebelEnablementChangedEvent");
    for (JRebelServiceChangeListener listener : listeners) {
      listener.rebelEnabledChanged(new JRebelEnablementChangedEvent(sender, launchable, rebelEnabled));
    }
  }

  public void fireStartupConfigurationChangedEvent() {
    log.trace("fireStartupConfigurationChangedEvent");
    for (JRebelServiceChangeListener listener : listeners) {
      listener.startupConfigurationChangedEvent();
    }
  }

}
