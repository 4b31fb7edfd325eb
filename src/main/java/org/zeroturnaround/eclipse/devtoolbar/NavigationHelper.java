/*
 * Static helpers for looking up a type by class name and opening an element, which the toolbar URL
 * handler calls in that order.
 */
package org.zeroturnaround.eclipse.devtoolbar;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;

public class NavigationHelper {

  /**
   * As written this returns null for every name, so callers that check for null never open
   * anything.
   */
  public static IType findTypeInWorkspace(String className) throws CoreException {
    return null;
  }

  public static void openElement(Object element) {
  }
}
