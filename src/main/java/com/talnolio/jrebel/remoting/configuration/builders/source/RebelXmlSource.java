/*
 * Source for rebel.xml, built either from the file on disk or from its content held in memory.
 */
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;

public class RebelXmlSource extends ConfigurationSource {

  public RebelXmlSource(File file) {
    super(file);
  }

  public RebelXmlSource(String content) {
    super(content);
  }
}
