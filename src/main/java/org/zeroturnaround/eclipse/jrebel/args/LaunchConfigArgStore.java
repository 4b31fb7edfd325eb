package org.zeroturnaround.eclipse.jrebel.args;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.store.CompositeArgStore;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Arg store which stores in a launch configuration attribute.
 */
public abstract class LaunchConfigArgStore extends CompositeArgStore<String> implements ITransientArgStore<ILaunchConfigurationWorkingCopy> {

  /** The underlying launch configuration in which we get the arguments. */
  protected final ILaunchConfiguration config;
  /**
   * May be null until preview creates one from config. writeVMArgs implementations write through
   * this field, so it must be set before writeVMArgs runs.
   */
  protected ILaunchConfigurationWorkingCopy wc;

  /**
   * Lets a persistent store stand in where a transient working-copy store is expected. preview
   * applies changes to the original store at once and returns the given wc untouched.
   */
  private static class FakeLaunchConfigArgStore implements ITransientArgStore<ILaunchConfigurationWorkingCopy>, IPersistentArgStore {

    private final IPersistentArgStore original;
    private final ILaunchConfigurationWorkingCopy wc;

    private FakeLaunchConfigArgStore(IPersistentArgStore original, ILaunchConfigurationWorkingCopy wc) {
      this.original = original;
      this.wc = wc;

      if (this.original == null) {
          log.info("Error: FakeLaunchConfigArgStore. original: " + original +  " wc: " + wc );
      }
    }

    @Override
    public void apply(ArgChanges changes) {
      original.apply(changes);
    }

    @Override
    public ILaunchConfigurationWorkingCopy preview(ArgChanges changes) {
      // Unlike a real preview, changes are persisted immediately here.
      original.apply(changes);
      return wc;
    }

    @Override
    public boolean contains(IArgument arg) {
      return original.contains(arg);
    }

    @Override
    public List<IArgument> findAll(IArgument arg) {
      return original.findAll(arg);
    }

    @Override
    public Maybe<IArgument> findFirst(IArgument arg) {
      return original.findFirst(arg);
    }
  }

  private static final Log log = Log.getInstance(LaunchConfigArgStore.class);

  /**
   * The constructor.
   *
   * @param config
   *          the underlying launch config
   * @param wc
   *          the working copy
   * @throws CoreException
   */
  public LaunchConfigArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy wc) throws CoreException {
    // Defaults to quoted formatting and no JVM property support.
    this(config, wc, ArgFormatter.QUOTED, false);
  }

  /**
   * The constructor.
   *
   * @param config
   *          the underlying launch config
   * @param wc
   *          the working copy
   * @param formatter
   *          the argument formatter
   * @param propertySupport
   *          whether jvm property support should be assumed
   * @throws CoreException
   */
  public LaunchConfigArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy wc, ArgFormatter formatter, boolean propertySupport) throws CoreException {
    super(null);
    // config must be assigned before readVMArgs is called on the next line, because subclass
    // implementations read this.config.
    this.config = config;
    this.wc = wc;
    // The args are read once, here. The composite delegates to this snapshot, so later attribute
    // changes are not seen.
    this.original = new StringArgStore(readVMArgs(), formatter, propertySupport);
  }

  public void setWorkingCopy(ILaunchConfigurationWorkingCopy wc) {
    this.wc = wc;
  }

  public abstract String readVMArgs() throws CoreException;

  public abstract void writeVMArgs(String newArgs) throws CoreException;

  /* (non-Javadoc)
   * @see org.zeroturnaround.common.args.store.CompositeArgStore#preview(org.zeroturnaround.common.args.ArgChanges)
   */
  @Override
  public ILaunchConfigurationWorkingCopy preview(ArgChanges changes) {
    // Compares the result with the snapshot string. If nothing changed, null is returned and
    // callers skip saving.
    String newArgs = original.preview(changes);
    if (!newArgs.equals(((StringArgStore) original).original())) {
      try {
        // the arguments changed: write them to the working copy
        if (wc == null) {
          // A working copy is created only when something actually changed.
          wc = config.getWorkingCopy();
        }
        writeVMArgs(newArgs);
        return wc;
      } catch (CoreException e) {
        // preview cannot throw checked exceptions, so CoreException is wrapped.
        throw new RuntimeException(e);
      }
    } else {
      return null;
    }
  }

  /**
   * Creates an arg store for ATTR_VM_ARGUMENTS.
   *
   * @param config
   *          the launch config
   * @param wc
   *          the working copy
   * @param formatter
   *          the arguments formatter
   * @param propertySupport
   *          whether the JVM supports -Dk=v
   * @return a LaunchConfigArgStore for ATTR_VM_ARGUMENTS
   * @throws CoreException
   */
  public static LaunchConfigArgStore forAttrVMArguments(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy wc,
                                                        ArgFormatter formatter, boolean propertySupport) throws CoreException {
    return new LaunchConfigArgStore(config, wc, formatter, propertySupport) {

      @Override
      public String readVMArgs() throws CoreException {
        String value = this.config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        // A missing attribute reads as an empty string.
        return value != null ? value : "";
      }

      @Override
      public void writeVMArgs(String newArgs) throws CoreException {
        this.wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, newArgs);
      }
    };
  }

  /**
   * Creates an arg store for an environment variable (suitable for servers).
   *
   * @param config
   *          the launch config
   * @param wc
   *          the working copy
   * @param envVarName
   *          the name of the environment variable
   * @param formatter
   *          the arguments formatter
   * @param propertySupport
   *          whether the JVM supports -Dk=v
   * @return an LaunchConfigArgStore for a given environment variable.
   * @throws CoreException
   */
  public static LaunchConfigArgStore forEnvVar(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy wc, final String envVarName,
                                               ArgFormatter formatter, boolean propertySupport) throws CoreException {
    return new LaunchConfigArgStore(config, wc, formatter, propertySupport) {

      @Override
      public String readVMArgs() throws CoreException {
        @SuppressWarnings("unchecked")
        Map<String, String> environmentVars = this.config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
        String value = environmentVars.get(envVarName);
        return value != null ? value : "";
      }

      @Override
      @SuppressWarnings("unchecked")
      public void writeVMArgs(String newArgs) throws CoreException {
        // Reads from the working copy rather than config, so unsaved environment edits already in
        // wc are kept.
        Map<String, String> environmentVars = this.wc.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
        // A null or empty value removes the variable instead of storing an empty string.
        if (newArgs != null && newArgs.length() != 0) {
          environmentVars.put(envVarName, newArgs);
        } else {
          environmentVars.remove(envVarName);
        }
        this.wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environmentVars);
      }
    };
  }

  public static IPersistentArgStore persistent(final ITransientArgStore<ILaunchConfigurationWorkingCopy> original) {
    return new PersitentLaunchConfigArgStore(original);
  }

  /**
   * Turns a transient store into a persistent one. apply previews the changes and saves the
   * resulting working copy.
   */
  private static class PersitentLaunchConfigArgStore extends
      CompositeArgStore<ILaunchConfigurationWorkingCopy> implements IPersistentArgStore {

    private PersitentLaunchConfigArgStore(ITransientArgStore<ILaunchConfigurationWorkingCopy> original) {
      super(original);
    }

    @Override
    public void apply(ArgChanges changes) {
      ILaunchConfigurationWorkingCopy wc = original.preview(changes);
      // A null working copy means the args did not change, so nothing is saved.
      if (wc != null) {
        try {
          wc.doSave();
        } catch (CoreException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Changes passed to preview of the returned store are applied to the original store immediately.
   */
  public static ITransientArgStore<ILaunchConfigurationWorkingCopy> fake(IArgStore original, ILaunchConfigurationWorkingCopy wc) {
    return new FakeLaunchConfigArgStore(toPersistent(original), wc);
  }

  @SuppressWarnings("unchecked")
  private static IPersistentArgStore toPersistent(IArgStore argStore) {
    // A store implementing both interfaces is treated as persistent. Transient stores are wrapped,
    // and any other type throws IllegalStateException.
    if (argStore instanceof IPersistentArgStore) {
      return (IPersistentArgStore) argStore;
    } else if (argStore instanceof ITransientArgStore<?>) {
      ITransientArgStore<ILaunchConfigurationWorkingCopy> transientStore =
        (ITransientArgStore<ILaunchConfigurationWorkingCopy>) argStore;
      return persistent(transientStore);
    }
    throw new IllegalStateException("Unknown store type: " + argStore);
  }
}
