/*
 * Typed wrapper around one Eclipse persistent project property; subclasses supply parseValue and
 * toStringValue to convert between T and the stored string. get falls back to defaultValue when
 * the property is absent or the read fails. set and clean log a CoreException instead of throwing
 * it, so callers never see storage errors.
 */
package org.zeroturnaround.eclipse.nature.property;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Persistent property helper.
 */
public abstract class ProjectProperty<T> {

  private static final Log log = Log.getInstance(ProjectProperty.class);

  private final T defaultValue;
  private final QualifiedName name;

  public ProjectProperty(QualifiedName name, T defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public T get(IProject project) {
    try {
      String value = project.getPersistentProperty(name);
      // Only CoreException is caught, so whatever parseValue does with malformed text decides the
      // result, including any exception it throws.
      return value == null ? defaultValue : parseValue(value);
    } catch (CoreException e) {
      log.error(e);
      return defaultValue;
    }
  }

  public void clean(IProject project) {
    log.trace("clean for project " + project.getName() + " and property " + name.toString());
    try {
      // Storing null removes the property, so a later get returns the default.
      project.setPersistentProperty(name, null);
    } catch (CoreException e) {
      log.error(e);
    }
  }

  abstract T parseValue(String value);

  abstract String toStringValue(T value);

  public void set(IProject project, T value) {
    String valueAsString = toStringValue(value);
    log.trace("set for project " + project.getName() + " and property " + name.toString() + ". New value " + valueAsString);
    try {
      project.setPersistentProperty(name, valueAsString);
    } catch (CoreException e) {
      log.error(e);
    }
  }

  public T getDefaultValue() {
    return defaultValue;
  }
}
