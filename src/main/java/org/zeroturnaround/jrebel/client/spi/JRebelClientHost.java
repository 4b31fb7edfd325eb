package org.zeroturnaround.jrebel.client.spi;

/**
 * Holds the adapter of the host IDE; a host subclass installs its own.
 */
public class JRebelClientHost {

  protected static volatile HostAdapter adapter;
}
