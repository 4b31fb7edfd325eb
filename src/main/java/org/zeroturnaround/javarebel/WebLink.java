/*
 * Immutable pair of a link's text and the URI it opens; both are stored as given, null included.
 */
package org.zeroturnaround.javarebel;

import java.net.URI;

/**
 * A link shown with a licensing message.
 */
public class WebLink {

  private final String description;
  private final URI link;

  public WebLink(String description, URI link) {
    this.description = description;
    this.link = link;
  }

  public String getDescription() {
    return description;
  }

  public URI getLink() {
    return link;
  }
}
