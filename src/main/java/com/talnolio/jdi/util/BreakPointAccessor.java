package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;

/**
 * Reads from an IDE's own event request data how the breakpoint behind an event suspends.
 */
public interface BreakPointAccessor {
  SuspendPolicy getBreakpointSuspendPolicy(Event event);
}
