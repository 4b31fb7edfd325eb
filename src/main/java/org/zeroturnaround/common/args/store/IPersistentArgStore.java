package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * A store that writes the changes through at once.
 */
public interface IPersistentArgStore extends IArgStore {

  void apply(ArgChanges changes);
}
