package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments to remove and to add. A store applies the removals first, then puts the additions in
 * front, in the order they were added.
 */
public class ArgChanges {

  private final List<IArgument> removals = new ArrayList<IArgument>();
  private final List<IArgument> additions = new ArrayList<IArgument>();

  public ArgChanges add(IArgument arg) {
    additions.add(arg);
    return this;
  }

  public ArgChanges remove(IArgument arg) {
    removals.add(arg);
    return this;
  }

  public ArgChanges merge(ArgChanges other) {
    removals.addAll(other.removals);
    additions.addAll(other.additions);
    return this;
  }

  /** The arguments to add. */
  public List<IArgument> all() {
    return additions;
  }

  public List<IArgument> removals() {
    return removals;
  }
}
