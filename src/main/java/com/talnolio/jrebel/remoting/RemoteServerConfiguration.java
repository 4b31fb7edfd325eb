/*
 * Holds one remote server's settings as plain mutable fields, plus static helpers that check URL
 * text before it becomes a server's url. parseUrl accepts only http or https URIs that have a
 * host, and isLocalhostUrl builds on it with a loopback check. getNameOrUrl backs toString, so a
 * server shows by its name when it has one and by its URL otherwise.
 */
package com.talnolio.jrebel.remoting;

import java.net.InetAddress;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * One remote server the user added: its address, whether workspace projects sync to it, and its
 * credentials. The id stays the same through edits, so project selections keep pointing at it.
 */
public class RemoteServerConfiguration {

  public enum Status {
    UNKNOWN("Unknown"), CONNECTED("Connected"), FAILED("Connection failed");

    private final String description;

    Status(String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Package-private so that RemoteServerConfigurations can compare it and overwrite it while
   * decoding; each new instance gets a random UUID, which decode then replaces with the stored id.
   */
  String id = UUID.randomUUID().toString();
  private String name;
  private URI url;
  private boolean syncEnabled;
  private boolean useServerAuthentication;
  private String serverAuthenticationPassword;
  private boolean useHttpBasicAuthentication;
  private String httpBasicAuthenticationUser;
  private String httpBasicAuthenticationPassword;
  /**
   * Starts UNKNOWN on every new instance, including decoded ones. It may be set from the
   * background sync thread, and volatile makes readers see the latest write.
   */
  private volatile Status status = Status.UNKNOWN;

  /**
   * An http or https URL with a host, or null when the text is not one.
   */
  public static URI parseUrl(String text) {
    try {
      URI uri = new URI(text.trim());
      boolean http = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
      return http && StringUtils.isNotEmpty(uri.getHost()) ? uri : null;
    } catch (Exception e) {
      // A URISyntaxException from bad text and a NullPointerException from null text both end here
      // as null.
      return null;
    }
  }

  public static boolean isLocalhostUrl(String text) {
    URI uri = parseUrl(text);
    if (uri == null) {
      return false;
    }
    try {
      return "localhost".equalsIgnoreCase(uri.getHost()) || InetAddress.getByName(uri.getHost()).isLoopbackAddress();
    } catch (Exception e) {
      return false;
    }
  }

  public String getNameOrUrl() {
    // A null, empty or all-space name falls back to the URL, and String.valueOf shows a missing
    // URL as "null".
    return StringUtils.isNotBlank(name) ? name : String.valueOf(url);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public URI getUrl() {
    return url;
  }

  public void setUrl(URI url) {
    this.url = url;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }

  public boolean isUseServerAuthentication() {
    return useServerAuthentication;
  }

  public void setUseServerAuthentication(boolean useServerAuthentication) {
    this.useServerAuthentication = useServerAuthentication;
  }

  public String getServerAuthenticationPassword() {
    return serverAuthenticationPassword;
  }

  public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
    this.serverAuthenticationPassword = serverAuthenticationPassword;
  }

  public boolean isUseHttpBasicAuthentication() {
    return useHttpBasicAuthentication;
  }

  public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
    this.useHttpBasicAuthentication = useHttpBasicAuthentication;
  }

  public String getHttpBasicAuthenticationUser() {
    return httpBasicAuthenticationUser;
  }

  public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
    this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
  }

  public String getHttpBasicAuthenticationPassword() {
    return httpBasicAuthenticationPassword;
  }

  public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
    this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
  }

  /**
   * The outcome of the last connection test or synchronization; not stored.
   */
  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return getNameOrUrl();
  }
}
