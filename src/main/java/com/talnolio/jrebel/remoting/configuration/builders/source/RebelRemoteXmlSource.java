/*
 * Source for rebel-remote.xml; it can only be built from a file.
 */
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;

public class RebelRemoteXmlSource extends ConfigurationSource {

  public RebelRemoteXmlSource(File file) {
    super(file);
  }
}
