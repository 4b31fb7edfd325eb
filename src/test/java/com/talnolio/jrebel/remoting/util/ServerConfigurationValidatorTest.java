/*
 * Tests two static checks on remote server URLs: parseUrl accepts only http or https URLs with a
 * host and trims the input, and validateServerUriUniqueness reports a clash with any saved server
 * whose URL is equivalent, except the server that is being edited. Equivalence ignores case in the
 * scheme and host, default ports and a trailing slash, but not the case of the path.
 */
package com.talnolio.jrebel.remoting.util;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The URL rules of the remote server dialog: what counts as a server URL, and when it clashes with a saved server. */
class ServerConfigurationValidatorTest {

  /**
   * Unlike the shared helper, this does not enable sync; only the name and URL matter here.
   */
  private static RemoteServerConfiguration server(String name, String url) {
    RemoteServerConfiguration s = new RemoteServerConfiguration();
    s.setName(name);
    s.setUrl(URI.create(url));
    return s;
  }

  @Test
  void onlyHttpUrlsWithHostAreServerUrls() {
    assertEquals(URI.create("http://h:8080/app"), RemoteServerConfiguration.parseUrl("  http://h:8080/app "));
    assertNotNull(RemoteServerConfiguration.parseUrl("HTTPS://h"));
    // Rejected: a non-HTTP scheme, no host, no scheme, an illegal space, and empty input.
    for (String bad : new String[] {"ftp://h/", "http:///app", "h:8080/app", "http://h app/", ""}) {
      assertNull(RemoteServerConfiguration.parseUrl(bad), bad);
    }
    assertTrue(RemoteServerConfiguration.isLocalhostUrl("http://LOCALHOST:8080/"));
    assertTrue(RemoteServerConfiguration.isLocalhostUrl("http://127.0.0.2/"));
    assertFalse(RemoteServerConfiguration.isLocalhostUrl("http://192.0.2.1/"));
    // A loopback host alone is not enough; the scheme must be HTTP or HTTPS.
    assertFalse(RemoteServerConfiguration.isLocalhostUrl("file://localhost/"));
  }

  @Test
  void sameServerUrlIsRefusedUnlessItIsTheEditedServer() {
    RemoteServerConfiguration qa = server("qa", "http://qa.example/app/");
    RemoteServerConfiguration unnamed = server(" ", "https://prod.example:8443/");
    List<RemoteServerConfiguration> all = List.of(qa, unnamed);

    String clash = "A remote server with this URL already exists (qa).";
    // Scheme and host case, the explicit default port 80 and the missing trailing slash are all
    // ignored, so this equals qa's URL.
    assertEquals(clash, ServerConfigurationValidator.validateServerUriUniqueness(RemoteServerConfiguration.parseUrl("HTTP://QA.example:80/app"), null, all));
    // A blank name leaves the name suffix out of the message entirely.
    assertEquals("A remote server with this URL already exists.",
        ServerConfigurationValidator.validateServerUriUniqueness(URI.create("https://prod.example:8443"), null, all));
    // The edited server keeps its own URL, but not another server's.
    assertNull(ServerConfigurationValidator.validateServerUriUniqueness(URI.create("http://qa.example/app"), qa, all));
    // A separate object with equal name and URL is not the edited server, so the edited server is
    // recognized by identity.
    assertEquals(clash, ServerConfigurationValidator.validateServerUriUniqueness(URI.create("http://qa.example/app"), server("qa", "http://qa.example/app/"), all));
    // Each URL differs in scheme, non-default port, path case, extra path segment, or the https
    // default port versus 8443.
    for (String other : new String[] {"https://qa.example/app", "http://qa.example:8080/app", "http://qa.example/App", "http://qa.example/app/x",
        "https://prod.example/"}) {
      assertNull(ServerConfigurationValidator.validateServerUriUniqueness(URI.create(other), null, all), other);
    }
    // A URL that failed to parse yields no clash message.
    assertNull(ServerConfigurationValidator.validateServerUriUniqueness(null, null, all));
  }
}
