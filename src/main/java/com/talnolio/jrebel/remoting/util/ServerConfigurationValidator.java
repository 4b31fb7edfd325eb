/*
 * Checks that a server URI is not already used by another remote server configuration, and returns
 * a user-facing error message or null.
 */
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class ServerConfigurationValidator {

  /**
   * Returns null when nothing else matches; otherwise the message names only the first match.
   */
  public static String validateServerUriUniqueness(URI serverUri, RemoteServerConfiguration current, List<RemoteServerConfiguration> configurations) {
    final List<RemoteServerConfiguration> serversWithSameUrl = getServersWithSameUrl(serverUri, current, configurations);
    if (serversWithSameUrl.isEmpty()) {
      return null;
    }

    String serverName = serversWithSameUrl.get(0).getName();
    // A blank name drops the parenthesised part; for example, the name "dev" gives "A remote
    // server with this URL already exists (dev).".
    if (StringUtils.isNotBlank(serverName)) {
      serverName = String.format(" (%s)", serverName);
    } else {
      serverName = "";
    }

    return String.format("A remote server with this URL already exists%s.", serverName);
  }

  private static List<RemoteServerConfiguration> getServersWithSameUrl(URI serverUri, RemoteServerConfiguration current, List<RemoteServerConfiguration> configurations) {
    // A null URI yields no matches, so validation passes.
    if (serverUri == null) {
      return Collections.emptyList();
    }

    final List<RemoteServerConfiguration> serversWithSameUrl = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration item : configurations) {
      // Identity comparison skips the configuration being edited, so it never conflicts with
      // itself.
      if (current == item) {
        continue;
      }
      if (UriUtil.areEqualByPath(serverUri, item.getUrl())) {
        serversWithSameUrl.add(item);
      }
    }

    return serversWithSameUrl;
  }
}
