package com.talnolio.jrebel.remoting.util;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

public class UriUtil {

  /**
   * Same scheme, host and port (default ports filled in) and the same path, ignoring case in
   * scheme and host and a trailing '/'.
   */
  public static boolean areEqualByPath(URI a, URI b) {
    if (a == null || b == null) {
      return false;
    }
    return StringUtils.equalsIgnoreCase(a.getScheme(), b.getScheme()) && StringUtils.equalsIgnoreCase(a.getHost(), b.getHost())
        && port(a) == port(b) && path(a).equals(path(b));
  }

  private static int port(URI u) {
    return u.getPort() != -1 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
  }

  private static String path(URI u) {
    return StringUtils.removeEnd(StringUtils.defaultString(u.getPath()), "/");
  }
}
