/*
 * Decides whether a host refers to this machine, and parses separator-delimited URL lists into
 * sets.
 */
package org.zeroturnaround.eclipse.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class NetworkUtil {
  
  public static boolean isLocalhost(URL url) {
    return isLocalhost(url.getHost());
  }
  
  public static boolean isLocalhost(String host) {
    try {
      // Any failure, such as an unknown host, makes the method return false.
      InetAddress addr = InetAddress.getByName(host);
      if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
        return true;

      // Check if the address is defined on any interface
      return NetworkInterface.getByInetAddress(addr) != null;
    } catch (Throwable e) {
      return false;
    }
  }
  
  public static Set<URL> parseURLs(String urls, String separator) throws MalformedURLException {
    Set<URL> ret = new HashSet<URL>();
    // A null text or separator gives null, not an empty set.
    if (urls == null || separator == null) {
      return null;
    }
    // The separator is a split regex; equal URLs collapse into one entry, and one malformed piece
    // aborts the parse.
    for (String url : urls.split(separator)) {
      ret.add(new URL(url));
    }
    return ret;
  }
  
}
