/*
 * Looks up the configuration elements contributed to an extension point in the Eclipse extension
 * registry and instantiates the class each one names in an attribute, which defaults to "class".
 * The optional form expects at most one contribution and returns null when there is none. The list
 * form instantiates every contribution in the order the registry returns them. Both check each
 * created object against the requested type and report failures as IllegalStateException.
 */
package org.zeroturnaround.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class Hooks {
  public static final String DEFAULT_HOOK_CLASS_PROPERTY = "class";

  public static <T> T getHookOpt(Class<T> clazz, String extensionId) {
    return getHookOpt(clazz, extensionId, DEFAULT_HOOK_CLASS_PROPERTY);
  }

  public static <T> List<T> getHookList(Class<T> clazz, String extensionId) {
    return getHookList(clazz, extensionId, DEFAULT_HOOK_CLASS_PROPERTY);
  }

  /**
   * @return the single registered hook, or {@code null} if none is registered
   * @throws IllegalStateException if more than one extension was found or creating extension class failed 
   */
  public static <T> T getHookOpt(Class<T> clazz, String extensionId, String propertyName) {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    final IConfigurationElement[] configs = registry.getConfigurationElementsFor(extensionId);
    // A null or empty array means no hook is registered, so callers of the optional form must
    // handle null.
    if (configs == null || configs.length == 0) return null;
    // Two or more contributions are rejected instead of quietly using the first one.
    if (configs.length > 1) {
      throw new IllegalStateException("Multiple Hooks present where one expected for class: " + clazz.getName());
    }
    try {
      Object hook = configs[0].createExecutableExtension(propertyName);
      if (!clazz.isAssignableFrom(hook.getClass())) {
        throw new IllegalStateException("Hook is not a " + clazz.getName() + " (was: " + hook.getClass().getName() + ")");
      }
      return (T) hook;
    }
    catch (Exception e) {
      throw new IllegalStateException("Unable to create hook for " + clazz.getName(), e);
    }
  }

  public static <T> List<T> getHookList(Class<T> clazz, String extensionId, String propertyName) {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    // When no registry is available, the list form returns an empty list instead of failing.
    if (registry == null) return new ArrayList<T>();

    final IConfigurationElement[] configs = registry.getConfigurationElementsFor(extensionId);
    List<T> providers = new ArrayList<T>(configs.length);
    for (IConfigurationElement configElem : configs) {
      try {
        final Object hook = configElem.createExecutableExtension(propertyName);
        if (!clazz.isInstance(hook)) {
          throw new IllegalStateException("Hook is not a " + clazz.getName() + " (was: " + hook.getClass().getName() + ")");
        }
        final T hookCasted = (T) hook;
        providers.add(hookCasted);
      }
      catch (CoreException e) {
        throw new IllegalStateException("Unable to create hook for " + clazz.getName(), e);
      }
    }
    return providers;
  }
}
