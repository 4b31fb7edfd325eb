/*
 * Stores one boolean flag per Eclipse project as a persistent project property under a fixed
 * qualified name, falling back to a default value when the property is absent or cannot be read.
 * Values are written as the text "true" or "false" by set, read back by get, and removed by clean
 * so that get returns the default again. Workspace errors are logged and never thrown to callers.
 */
package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * Probably better to put this class into utilities...
 * 
 */
public class BooleanProjectProperty {
  // --------------------------------------------------------------------------
  // Private static members
  // --------------------------------------------------------------------------

  private static final RebelLog log = RebelLog.getInstance(BooleanProjectProperty.class);

  // --------------------------------------------------------------------------
  // Public members
  // --------------------------------------------------------------------------

  public final QualifiedName name;

  // --------------------------------------------------------------------------
  // Private members
  // --------------------------------------------------------------------------

  private final boolean defaultValue;

  // --------------------------------------------------------------------------
  // Private static members
  // --------------------------------------------------------------------------

  private static final String TRUE = "true";

  /**
   * Only these two literals are ever written; get compares against TRUE alone.
   */
  private static final String FALSE = "false";

  // --------------------------------------------------------------------------
  // Constructors
  // --------------------------------------------------------------------------

  public BooleanProjectProperty(QualifiedName name) {
    // A property created without an explicit default reads as false until it is set.
    this(name, false);
  }

  public BooleanProjectProperty(QualifiedName name, boolean defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  // --------------------------------------------------------------------------
  // Public methods
  // --------------------------------------------------------------------------

  public boolean get(IProject project) {
    try {
      // A null value means the property was never set or was cleared by clean.
      String value = project.getPersistentProperty(name);
      if (value == null) {
        return defaultValue;
      } else {
        // Any stored text other than exactly "true", such as "TRUE" or "yes", reads as false
        // rather than as the default.
        return TRUE.equals(value);
      }
    } catch (CoreException e) {
      // A read failure is logged and treated the same as an unset property.
      log.error(e);
      return defaultValue;
    }
  }

  public void set(IProject project, boolean value) {
    try {
      // A write failure is logged and swallowed, so the caller cannot tell whether the value was
      // saved.
      project.setPersistentProperty(name, value ? TRUE : FALSE);
    } catch (CoreException e) {
      log.error(e);
    }
  }

  public void clean(IProject project) {
    try {
      // Passing null removes the persistent property, so the next get returns the default value.
      project.setPersistentProperty(name, null);
    } catch (CoreException e) {
      log.error(e);
    }
  }

  public boolean getDefaultValue() {
    return defaultValue;
  }
}
