package org.zeroturnaround.eclipse.jrebel.saas;

/**
 * The subscription token stored for this user, as far as the plug-in reads it.
 */
public class SubscriptionTokenEnvelop {

  private final long productEndTimestamp;

  public SubscriptionTokenEnvelop(long productEndTimestamp) {
    this.productEndTimestamp = productEndTimestamp;
  }

  /**
   * Milliseconds since the epoch; 0 when no token is stored.
   */
  public long getProductEndTimestamp() {
    return productEndTimestamp;
  }
}
