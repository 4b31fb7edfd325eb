/*
 * Shared string keys for the HTTP port, host, context path and other-info settings.
 */
package org.zeroturnaround.eclipse.jrebel.http;

public interface JettyConstants {
  public static final String HTTP_PORT = "http.port";
  public static final String HTTP_HOST = "http.host";
  public static final String CONTEXT_PATH = "context.path";
  public static final String OTHER_INFO = "other.info";
}
