/*
 * Reports the suspend policy of the breakpoint that raised a JDI event by reading IntelliJ
 * debugger internals through reflection. The constructor looks up the requestor key once. Each
 * call to getBreakpointSuspendPolicy reads that key's property from the event's request, calls
 * getSuspendPolicy on the stored requestor, and maps the returned string to a SuspendPolicy.
 * Missing pieces and the caught reflection errors yield UNKNOWN instead of an exception.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public class IntellijRequestorAccessor implements BreakPointAccessor {
  private static final Logger log = Logger.getLogger("IntellijRequestorAccessor");
  /**
   * Stays null when the IntelliJ class or a matching key is not found, which makes every later
   * lookup return UNKNOWN.
   */
  private final Object requestorKey;

  public IntellijRequestorAccessor() {
    requestorKey = tryFindRequestorKey();
  }

  // Looks up the static "Requestor" Key that IntelliJ uses to attach its requestor to event requests.
  private  Object tryFindRequestorKey() {
    Object requestorKey = null;
    try {
      Class requestManagerImpl = Class.forName("com.intellij.debugger.engine.requests.RequestManagerImpl");
      for (Field field : requestManagerImpl.getDeclaredFields()) {
        // Matches by the type's simple name and then by the key's toString value, not by field
        // name; the first match wins.
        if (Modifier.isStatic(field.getModifiers()) && field.getType().getSimpleName().equals("Key")) {
          field.setAccessible(true);
          // Passing null as the instance reads the static field's value.
          Object potentialKey = field.get(null);
          if (potentialKey.toString().equals("Requestor")) {
            requestorKey = potentialKey;
            break;
          }
        }
      }
    } catch (ClassNotFoundException e) {
      log.error(e);
    } catch (IllegalAccessException e) {
      log.error(e);
    }
    return requestorKey;
  }

  public SuspendPolicy getBreakpointSuspendPolicy(Event event) {
    if (this.requestorKey == null) {
      return SuspendPolicy.UNKNOWN;
    }
    if (event == null) {
      return SuspendPolicy.UNKNOWN;
    }
    try {
      EventRequest request = event.request();
      if (request == null) {
        return SuspendPolicy.UNKNOWN;
      }
      Object requestor = request.getProperty(requestorKey);
      if (requestor == null) {
        return SuspendPolicy.UNKNOWN;
      }
      // The requestor's type is only known at runtime, so getSuspendPolicy is called reflectively
      // and its result cast to String; for example, "SuspendThread" becomes THREAD.
      return fromString(
          (String) requestor.getClass().getMethod("getSuspendPolicy").invoke(requestor));

    } catch (IllegalAccessException e) {
      log.error(e);
    } catch (InvocationTargetException e) {
      log.error(e);
    } catch (NoSuchMethodException e) {
      log.error(e);
    }
    return SuspendPolicy.UNKNOWN;
  }

  /**
   * Exact, case-sensitive match, so null or any other text, such as "suspendall", gives UNKNOWN.
   */
  private static SuspendPolicy fromString(String value) {
    if ("SuspendAll".equals(value)) {
      return SuspendPolicy.ALL;
    }
    if ("SuspendThread".equals(value)) {
      return SuspendPolicy.THREAD;
    }
    if ("SuspendNone".equals(value)) {
      return SuspendPolicy.NONE;
    }
    return SuspendPolicy.UNKNOWN;
  }

}
