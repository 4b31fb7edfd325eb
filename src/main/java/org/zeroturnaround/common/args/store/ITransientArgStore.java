package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * A store that leaves itself unchanged and returns the changed result, of type T.
 */
public interface ITransientArgStore<T> extends IArgStore {

  T preview(ArgChanges changes);
}
