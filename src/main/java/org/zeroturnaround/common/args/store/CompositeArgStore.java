package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/**
 * Answers queries from the store it wraps.
 */
public abstract class CompositeArgStore<T> implements IArgStore {

  protected ITransientArgStore<T> original;

  protected CompositeArgStore(ITransientArgStore<T> original) {
    this.original = original;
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
