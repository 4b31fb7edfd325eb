package org.zeroturnaround.jrebel.ide.common.support;

/**
 * Polled by the support sender between its steps; true stops the send.
 */
public interface CancelFlagProvider {

  boolean isCancelled();
}
