package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.util.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the IDE side what became of the debugger integration on each debugged VM.
 */
public final class StaticNotifier {
  private static final Logger log = Logger.getLogger("StaticNotifier");
  private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

  public enum Event {
    /** params: the JRVirtualMachine */
    ATTACHED,
    /** params: the connection, the cause */
    CANT_ATTACH
  }

  public interface Listener {
    void onDebuggerIntegrationEvent(Event e, Object... params);
  }

  public static void addListener(Listener listener) {
    listeners.add(listener);
  }

  public static void fire(Event e, Object... params) {
    for (Listener listener : listeners) {
      try {
        listener.onDebuggerIntegrationEvent(e, params);
      } catch (Throwable t) { // a failing listener must not break the debug session
        log.error(t);
      }
    }
  }
}
