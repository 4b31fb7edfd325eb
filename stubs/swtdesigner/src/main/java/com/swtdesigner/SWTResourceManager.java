package com.swtdesigner;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for com.swtdesigner.SWTResourceManager, the runtime helper of the SWT Designer GUI
 * builder (not on Maven Central). Holds only the members this plug-in calls.
 */
public class SWTResourceManager {

  /**
   * System color of the current display. The display owns and caches these, so they are never
   * disposed by callers.
   */
  public static Color getColor(int systemColorID) {
    return Display.getCurrent().getSystemColor(systemColorID);
  }
}
