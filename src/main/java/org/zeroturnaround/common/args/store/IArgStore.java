package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/**
 * A place that holds arguments, e.g. the VM arguments of a launch configuration.
 */
public interface IArgStore {

  boolean contains(IArgument arg);

  /** The stored arguments that arg matches, in their order, each as written. */
  List<IArgument> findAll(IArgument arg);

  Maybe<IArgument> findFirst(IArgument arg);
}
